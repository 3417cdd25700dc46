// Stand-in for the host platform: BillList (class).
package kd.bos.list;

public class BillList {
}
