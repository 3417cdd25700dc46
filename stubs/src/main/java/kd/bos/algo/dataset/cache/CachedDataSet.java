// Stand-in for the host platform: CachedDataSet (rows kept in memory under a cache id, to be read again as a DataSet).
package kd.bos.algo.dataset.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class CachedDataSet {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public CachedDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        CACHE.put(cacheId, this);
    }

    /** The cached rows kept under an id, or null. */
    public static CachedDataSet get(String cacheId) {
        return CACHE.get(cacheId);
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * This stub ignores algo and closeOnEnd, so the rows stay cached after reading.
     */
    public DataSet toDataSet(Algo algo, boolean closeOnEnd) {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
