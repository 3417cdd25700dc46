// Stand-in for the host platform: TimeService (class).
package kd.bos.service;

public class TimeService {
}
