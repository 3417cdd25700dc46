// Stand-in for the host platform: SetFilterListener, asked for the filters of a list before it loads.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent evt);
}
