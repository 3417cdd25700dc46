// Stand-in for the host platform: TabSelectListener, told of a selected tab page.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
