// Stand-in for the host platform: BillTypeQueryHelper (class).
package kd.bos.basedata.query;

public class BillTypeQueryHelper {
}
