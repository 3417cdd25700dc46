// Stand-in for the host platform: BeforeF7SelectListener (interface).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
}
