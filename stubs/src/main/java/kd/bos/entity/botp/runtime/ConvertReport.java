// Stand-in for the host platform: ConvertReport, the report of a conversion that failed for a source bill.
package kd.bos.entity.botp.runtime;

public class ConvertReport {
}
