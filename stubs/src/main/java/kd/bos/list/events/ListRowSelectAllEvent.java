// Stand-in for the host platform: ListRowSelectAllEvent, all rows of a list selected.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSelectAllEvent extends EventObject {

    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
