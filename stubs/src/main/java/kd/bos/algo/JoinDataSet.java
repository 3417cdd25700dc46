// Stand-in for the host platform: JoinDataSet (two DataSets joined on field pairs; finish() gives the joined rows).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Expr;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    /** The joined rows, with the fields selected (by default all of the left, then the right's others). */
    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        if (leftFields == null) {
            leftFields = lm.getFieldNames();
            List<String> others = new ArrayList<>();
            for (String name : rm.getFieldNames()) {
                if (lm.getFieldIndex(name, false) < 0) {
                    others.add(name);
                }
            }
            rightFields = others.toArray(new String[0]);
        }
        List<Object[]> lrows = left.remainingRows();
        List<Object[]> rrows = right.remainingRows();
        List<Object[]> joined = new ArrayList<>();
        boolean[] rightUsed = new boolean[rrows.size()];
        for (Object[] l : lrows) {
            boolean found = false;
            for (int j = 0; j < rrows.size(); j++) {
                if (matches(l, rrows.get(j), lm, rm)) {
                    joined.add(pair(l, rrows.get(j)));
                    rightUsed[j] = true;
                    found = true;
                }
            }
            if (!found && (type == JoinType.LEFT || type == JoinType.FULL)) {
                joined.add(pair(l, null));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!rightUsed[j]) {
                    joined.add(pair(null, rrows.get(j)));
                }
            }
        }
        Field[] lf = new Field[lm.getFieldCount()];
        Field[] rf = new Field[rm.getFieldCount()];
        for (int i = 0; i < lf.length; i++) {
            lf[i] = new Field("l$" + i, lm.getField(i).getDataType());
        }
        for (int i = 0; i < rf.length; i++) {
            rf[i] = new Field("r$" + i, rm.getField(i).getDataType());
        }
        Field[] all = Arrays.copyOf(lf, lf.length + rf.length);
        System.arraycopy(rf, 0, all, lf.length, rf.length);
        List<String> select = new ArrayList<>();
        for (String field : leftFields) {
            select.add(rename(field, lm, "l$"));
        }
        for (String field : rightFields) {
            select.add(rename(field, rm, "r$"));
        }
        return new DataSet(new RowMeta(all), joined).select(select.toArray(new String[0]));
    }

    /** "name as alias" on one side into "l$3 as alias" on the joined row; an expression of no field (a constant) stays. */
    private static String rename(String item, RowMeta meta, String prefix) {
        String[] split = DataSet.splitAlias(item.trim());
        int index = meta.getFieldIndex(split[0], false);
        if (index < 0) {
            return item;
        }
        return prefix + index + " as " + (split[0].equals(split[1]) ? meta.getFieldName(index) : split[1]);
    }

    private boolean matches(Object[] l, Object[] r, RowMeta lm, RowMeta rm) {
        for (String[] pair : on) {
            if (!Expr.same(l[lm.getFieldIndex(pair[0])], r[rm.getFieldIndex(pair[1])])) {
                return false;
            }
        }
        return true;
    }

    private Object[] pair(Object[] l, Object[] r) {
        int ln = left.getRowMeta().getFieldCount();
        Object[] out = new Object[ln + right.getRowMeta().getFieldCount()];
        if (l != null) {
            System.arraycopy(l, 0, out, 0, ln);
        }
        if (r != null) {
            System.arraycopy(r, 0, out, ln, r.length);
        }
        return out;
    }
}
