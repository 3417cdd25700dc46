// Stand-in for the host platform: QueryImportBasedataEventArgs, the base data found for an imported row's fields, before one is chosen.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<BasedataItem, List<Object>> searchResult = new LinkedHashMap<>();

    /** The source is the imported row. */
    public QueryImportBasedataEventArgs(Object source) {
        super(source);
    }

    /** The primary keys found for each field. */
    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
