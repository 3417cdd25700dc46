// Stand-in for the host platform: BillEntityType (class).
package kd.bos.entity;

public class BillEntityType {
}
