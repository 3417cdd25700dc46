// Stand-in for the host platform: BeforeF7SelectListener, told before a base data selection list (F7) opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
