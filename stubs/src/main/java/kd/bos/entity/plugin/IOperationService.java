// Stand-in for the host platform: IOperationService, marker interface of an operation service.
package kd.bos.entity.plugin;

public interface IOperationService {
}
