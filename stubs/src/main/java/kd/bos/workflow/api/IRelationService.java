// Stand-in for the host platform: IRelationService (interface).
package kd.bos.workflow.api;

public interface IRelationService {
}
