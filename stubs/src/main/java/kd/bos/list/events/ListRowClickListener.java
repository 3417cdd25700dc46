// Stand-in for the host platform: ListRowClickListener (interface).
package kd.bos.list.events;

public interface ListRowClickListener {
}
