// Stand-in for the host platform: BasedataItem, a base data field of an imported row, with the text looked up.
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String fieldKey;
    private final String searchText;

    public BasedataItem(String fieldKey, String searchText) {
        this.fieldKey = fieldKey;
        this.searchText = searchText;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getSearchText() {
        return searchText;
    }
}
