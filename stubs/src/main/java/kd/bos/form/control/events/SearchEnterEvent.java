// Stand-in for the host platform: SearchEnterEvent, the text searched and the fields searched in.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SearchEnterEvent extends EventObject {

    private final String text;
    private final List<java.util.Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, String text, List<java.util.Map<String, Object>> searchFields) {
        super(source);
        this.text = text;
        this.searchFields = searchFields;
    }

    public String getText() {
        return text;
    }

    public List<java.util.Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
