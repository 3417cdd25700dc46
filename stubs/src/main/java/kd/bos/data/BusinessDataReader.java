// Stand-in for the host platform: BusinessDataReader (class).
package kd.bos.data;

public class BusinessDataReader {
}
