// Stand-in for the host platform: ConvertReport (class).
package kd.bos.entity.botp.runtime;

public class ConvertReport {
}
