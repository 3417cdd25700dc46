// Stand-in for the host platform: SingleOrgContextHelper (class).
package kd.bos.entity;

public class SingleOrgContextHelper {
}
