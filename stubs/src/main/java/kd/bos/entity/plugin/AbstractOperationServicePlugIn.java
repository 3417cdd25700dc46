// Stand-in for the host platform: AbstractOperationServicePlugIn (class).
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {
}
