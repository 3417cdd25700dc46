// Stand-in for the host platform: ICtSavePlugIn (interface).
package kd.bos.entity.ctbotp.plugin.save;

public interface ICtSavePlugIn {
}
