// Stand-in for the host platform: JobType, when a scheduled job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
