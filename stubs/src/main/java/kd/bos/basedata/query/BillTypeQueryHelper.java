// Stand-in for the host platform: BillTypeQueryHelper, the bill types (bos_billtype rows of the store) of a bill.
package kd.bos.basedata.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillTypeQueryHelper {

    /** The ids of the bill types of the bill form. */
    public static Long[] queryAllBillTypeID(String billFormId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_billtype", "id", new QFilter[]{new QFilter("billformid", "=", billFormId)});
        Long[] ids = new Long[rows.size()];
        int i = 0;
        for (DynamicObject row : rows) {
            ids[i++] = row.getLong("id");
        }
        return ids;
    }
}
