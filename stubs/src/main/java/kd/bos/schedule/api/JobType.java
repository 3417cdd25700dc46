// Stand-in for the host platform: JobType (class).
package kd.bos.schedule.api;

public class JobType {
}
