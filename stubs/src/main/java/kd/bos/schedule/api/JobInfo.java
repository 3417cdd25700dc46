// Stand-in for the host platform: JobInfo (class).
package kd.bos.schedule.api;

public class JobInfo {
}
