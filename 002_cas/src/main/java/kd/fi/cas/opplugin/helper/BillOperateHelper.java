/*
 * Copies a journal's "bookdate" onto bills and reads one flag from an OperateOption. All three
 * setBookDate overloads follow one rule: a null or empty map does nothing, and a bill whose
 * journal list is non-empty takes the "bookdate" of the first journal. The overloads differ only
 * in the map key (the bill object or its "id") and in whether bills come one at a time, as a list
 * or as an array.
 */
package kd.fi.cas.opplugin.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class BillOperateHelper {

    /**
     * Holds static methods only; the private constructor stops instances.
     */
    private BillOperateHelper(){}

    /**
     * 按单据对象取日记账，回写记账日期
     * @param journalMap4Book 单据对象 -> 日记账数据
     * @param bill 单据对象
     */
    public static void setBookDate(Map<Object, List<DynamicObject>> journalMap4Book , DynamicObject bill){
        if (journalMap4Book == null || journalMap4Book.isEmpty()) {
            return;
        }
        // The key is the bill object itself, so the lookup only hits when the map holds that bill
        // under the map's own key equality.
        List<DynamicObject> journalList = journalMap4Book.get(bill);
        if (journalList != null && !journalList.isEmpty()) {
            // Only the first journal counts; later ones in the list are ignored.
            DynamicObject journal = journalList.get(0);
            bill.set("bookdate", journal.getDate("bookdate"));
        }
    }

    /**
     * 按单据ID取日记账，回写记账日期
     * @param journalMap4Book billId -> 日记账数据
     * @param bills 单据数据包
     */
    public static void setBookDate(Map<Long, List<DynamicObject>> journalMap4Book, List<DynamicObject> bills) {
        if (journalMap4Book == null || journalMap4Book.isEmpty()) {
            return;
        }
        for (DynamicObject bill: bills){
            // For a bill with id 1001 this looks up 1001L. A bill with no entry, or with an empty
            // list, keeps its current bookdate.
            Long billId = bill.getLong("id");
            List<DynamicObject> journalList = journalMap4Book.get(billId);
            if (journalList != null && !journalList.isEmpty()) {
                DynamicObject journal = journalList.get(0);
                bill.set("bookdate", journal.getDate("bookdate"));
            }
        }
    }

    public static void setBookDate(Map<Long, List<DynamicObject>> journalMap4Book, DynamicObject[] bills) {
        if (journalMap4Book == null || journalMap4Book.isEmpty()) {
            return;
        }
        for (DynamicObject bill: bills){
            Long billId = bill.getLong("id");
            List<DynamicObject> journalList = journalMap4Book.get(billId);
            if (journalList != null && !journalList.isEmpty()) {
                DynamicObject journal = journalList.get(0);
                bill.set("bookdate", journal.getDate("bookdate"));
            }
        }
    }

    public static boolean isFromView(OperateOption option){
        boolean isFromView = false;
        if (option != null) {
            // When the variable is absent, the "false" default applies. parseBoolean returns true
            // only for "true" in any letter case, so "TRUE" gives true while "yes" or "1" gives
            // false.
            String isFromViewOp = option.getVariableValue("bos_fromFormViewOp", "false");
            isFromView = Boolean.parseBoolean(isFromViewOp);
        }
        return isFromView;
    }
}
