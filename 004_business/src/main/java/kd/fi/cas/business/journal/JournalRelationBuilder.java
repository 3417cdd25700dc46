package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * Collects booked journals and saves, in one step for each source bill type and journal type, the
 * conversion links from the bills the journals were booked from (their sourcebilltype and
 * sourcebillid) to the journals. A journal type without link tables keeps no links.
 */
public class JournalRelationBuilder {

    /**
     * An ArrayList that is not synchronized, so one builder should be filled and saved by one
     * thread.
     */
    private final List<DynamicObject> journals = new ArrayList<>(16);

    public void addRelation(DynamicObject journal) {
        journals.add(journal);
    }

    /**
     * Saves the links of the journals added since the last save.
     */
    public void save() {
        // Keyed by (source bill type, journal type), with (source id, journal id) pairs. The
        // linked map saves the groups in the order they are first met.
        Map<Pair<String, String>, List<Pair<Long, Long>>> links = new LinkedHashMap<>(4);
        for (DynamicObject journal : journals) {
            String sourceType = journal.getString("sourcebilltype");
            long sourceId = journal.getLong("sourcebillid");
            // A journal without a source type or source id gets no link.
            if (sourceType == null || sourceType.isEmpty() || sourceId == 0L) {
                continue;
            }
            String journalType = journal.getDataEntityType().getName();
            links.computeIfAbsent(Pair.of(sourceType, journalType), k -> new ArrayList<>(16))
                    .add(Pair.of(sourceId, journal.getLong("id")));
        }
        // Cleared before saving, so the next save never repeats these journals, even if this save
        // throws.
        journals.clear();
        for (Map.Entry<Pair<String, String>, List<Pair<Long, Long>>> link : links.entrySet()) {
            String journalType = link.getKey().getRight();
            // A journal type with no link set keeps no links and is skipped.
            if (EntityMetadataCache.getLinkSet(journalType) == null) {
                continue;
            }
            CasBotpHelper.batchSaveRelation(link.getKey().getLeft(), journalType, link.getValue());
        }
    }
}
