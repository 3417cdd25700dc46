// Stand-in for the host platform: IDService (class).
package kd.bos.id;

public class IDService {
}
