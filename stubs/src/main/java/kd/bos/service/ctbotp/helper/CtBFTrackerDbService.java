// Stand-in for the host platform: CtBFTrackerDbService (class).
package kd.bos.service.ctbotp.helper;

public class CtBFTrackerDbService {
}
