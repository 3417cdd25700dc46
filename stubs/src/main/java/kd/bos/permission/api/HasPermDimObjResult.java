// Stand-in for the host platform: HasPermDimObjResult (class).
package kd.bos.permission.api;

public class HasPermDimObjResult {
}
