// Stand-in for the host platform: CachedDataSetBuilder (collects rows, then keeps them as a CachedDataSet under a cache id).
package kd.bos.algo.dataset.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.RowMeta;

public class CachedDataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    /**
     * This stub ignores the cache hint and keeps the rows until the process ends.
     */
    public CachedDataSetBuilder(RowMeta rowMeta, CacheHint cacheHint) {
        this.rowMeta = rowMeta;
    }

    public CachedDataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    public CachedDataSet build() {
        return new CachedDataSet(rowMeta, new ArrayList<>(rows));
    }
}
