// Stand-in for the host platform: Algo (creates in-memory DataSets and their builders).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.algo.input.OrmInput;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }

    /** The queries' rows, one after the other. */
    public DataSet createDataSet(OrmInput[] inputs) {
        DataSet result = null;
        for (OrmInput input : inputs) {
            DataSet one = input.query();
            result = result == null ? one : result.union(one);
        }
        return result != null ? result : new DataSet(new RowMeta(new Field[0]), new ArrayList<>());
    }

    /** The rows kept under a cache id (by a CachedDataSetBuilder), or null. */
    public static kd.bos.algo.dataset.cache.CachedDataSet getCacheDataSet(String cacheId) {
        return kd.bos.algo.dataset.cache.CachedDataSet.get(cacheId);
    }

    /**
     * Does nothing in this stub, whereas the platform closes DataSets still open.
     */
    public static void closeAllDataSet() {
    }

}
