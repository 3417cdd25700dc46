// Stand-in for the host platform: BusinessDataWriter (class).
package kd.bos.data;

public class BusinessDataWriter {
}
