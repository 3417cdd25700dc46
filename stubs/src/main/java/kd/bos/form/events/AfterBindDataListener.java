// Stand-in for the host platform: AfterBindDataListener (class).
package kd.bos.form.events;

public class AfterBindDataListener {
}
