// Stand-in for the host platform: SearchEnterListener (interface).
package kd.bos.form.control.events;

public interface SearchEnterListener {
}
