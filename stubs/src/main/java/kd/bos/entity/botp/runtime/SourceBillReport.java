// Stand-in for the host platform: SourceBillReport (class).
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
}
