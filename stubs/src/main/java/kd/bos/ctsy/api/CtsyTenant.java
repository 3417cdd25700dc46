// Stand-in for the host platform: CtsyTenant (class).
package kd.bos.ctsy.api;

public class CtsyTenant {
}
