// Stand-in for the host platform: ISVService (class).
package kd.bos.isv;

public class ISVService {
}
