// Stand-in for the host platform: HyperLinkClickListener, told of a click on a hyperlink cell.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
