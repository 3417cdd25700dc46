// Stand-in for the host platform: IImportPlugin (interface).
package kd.bos.entity.plugin;

public interface IImportPlugin {
}
