// Stand-in for the host platform: HasPermOrgResult (class).
package kd.bos.permission.api;

public class HasPermOrgResult {
}
