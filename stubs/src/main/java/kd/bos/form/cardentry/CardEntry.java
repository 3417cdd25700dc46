// Stand-in for the host platform: CardEntry, an entry shown as cards; records which child controls are hidden per row.
package kd.bos.form.cardentry;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private String entryKey;
    private final Set<String> hiddenChildren = new HashSet<>();

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            if (visible) {
                hiddenChildren.remove(row + "#" + key);
            } else {
                hiddenChildren.add(row + "#" + key);
            }
        }
    }

    public boolean isChildVisible(int row, String key) {
        return !hiddenChildren.contains(row + "#" + key);
    }
}
