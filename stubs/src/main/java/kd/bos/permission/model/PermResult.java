// Stand-in for the host platform: PermResult (class).
package kd.bos.permission.model;

public class PermResult {
}
