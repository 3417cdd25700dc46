// Stand-in for the host platform: ListSelectedRowCollection (class).
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {
}
