package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Data upgrade of the receipt bills' payer id: a bill that names its payer (payer type and payer
 * name) but holds no payer id gets the id of the payer of that name.
 */
public class RecPayerIdServieHelper {

    /**
     * Only bills with no payer id yet, and with payer type and name present, are loaded.
     */
    public static void recPayidUpdate() {
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_recbill", "id,payer,payertype,payername",
                new QFilter[]{new QFilter("payer", "=", 0L), new QFilter("payertype", "is not null", null),
                        new QFilter("payername", "is not null", null)});
        List<DynamicObject> changed = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            String payerType = bill.getString("payertype");
            String payerName = bill.getString("payername");
            // The query keeps empty strings, which are not null, so those bills are skipped here.
            if (EmptyUtil.isEmpty(payerType) || EmptyUtil.isEmpty(payerName)) {
                continue;
            }
            DynamicObjectCollection payers = QueryServiceHelper.query(payerType, "id",
                    new QFilter[]{new QFilter("name", "=", payerName)});
            // The id is set only when exactly one payer has that name. No match or a duplicate
            // name leaves the bill unchanged.
            if (payers.size() == 1) {
                bill.set("payer", payers.get(0).getLong("id"));
                changed.add(bill);
            }
        }
        // Nothing is saved when no bill changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
