// Stand-in for the host platform: IOperationService (interface).
package kd.bos.entity.plugin;

public interface IOperationService {
}
