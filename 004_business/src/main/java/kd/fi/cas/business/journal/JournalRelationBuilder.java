package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * Collects booked journals and saves, in one step, the relation of each journal to the bill it was
 * booked from (its sourcebilltype and sourcebillid).
 */
public class JournalRelationBuilder {

    private final List<DynamicObject> journals = new ArrayList<>(16);

    public void addRelation(DynamicObject journal) {
        journals.add(journal);
    }

    /**
     * Saves the relations of the journals added since the last save.
     */
    public void save() {
        List<DynamicObject> toSave = new ArrayList<>(journals);
        journals.clear();
        for (DynamicObject journal : toSave) {
            if (journal.getString("sourcebilltype") == null || journal.getLong("sourcebillid") == 0L) {
                continue;
            }
            CasBotpHelper.saveRelation(journal);
        }
    }
}
