// Stand-in for the host platform: ListSelectedRow (class).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
}
