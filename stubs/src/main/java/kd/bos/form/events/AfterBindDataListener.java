// Stand-in for the host platform: AfterBindDataListener, told when a control has bound its data.
package kd.bos.form.events;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent e);
}
