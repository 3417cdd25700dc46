// Stand-in for the host platform: AppInfo (class).
package kd.bos.entity;

public class AppInfo {
}
