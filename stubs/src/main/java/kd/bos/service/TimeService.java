// Stand-in for the host platform: TimeService, the time service handed to a filter builder.
package kd.bos.service;

public class TimeService {
}
