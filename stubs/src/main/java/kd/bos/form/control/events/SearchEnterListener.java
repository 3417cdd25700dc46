// Stand-in for the host platform: SearchEnterListener, told of a search entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
