/*
 * Passes a voucher operation on bills of the given entity to the expense-reimbursement write-back
 * service, but only for bills whose source bill type starts with "er_". writeBack calls
 * getErBills, which queries the bills by the keys of billToVch, and then dispatches the kept rows
 * together with the operation name and the entity number. validate refuses no bill.
 */
package kd.fi.cas.writeback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The voucher write-back of payment bills that came from expense-reimbursement bills: the
 * expense-reimbursement application is told of the vouchers through its bill write-back service.
 */
final class DapVoucherWriteBackErUtil {

    private DapVoucherWriteBackErUtil() {
    }

    /**
     * Returns without any remote call when no bill comes from an er_ bill, for example when every
     * bill's source type is ap_finapbill.
     */
    static void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        List<DynamicObject> erBills = getErBills(billEntityNumber, billToVch);
        if (erBills.isEmpty()) {
            return;
        }
        Map<String, Object> param = new HashMap<>(4);
        param.put("dataEntities", erBills);
        // The enum constant's name is sent, so VoucherOperation.Create arrives as "Create".
        param.put("operate", operation.name());
        param.put("billType", billEntityNumber);
        DispatchServiceHelper.invokeBizService("fi", "er", "ICasBillWriteBackService", "execute", new Object[]{param});
    }

    /** No bill is refused here: the voucher write-back of these bills has no check of its own. */
    static Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        return new HashMap<>(0);
    }

    private static List<DynamicObject> getErBills(String billEntityNumber, Map<Long, Voucher> billToVch) {
        List<DynamicObject> erBills = new ArrayList<>();
        // Only the map keys, which are the bill ids, are used here; an empty map skips the query.
        if (billToVch.isEmpty()) {
            return erBills;
        }
        DynamicObjectCollection bills = QueryServiceHelper.query(billEntityNumber, "id,sourcebilltype,sourcebillid",
                new QFilter[]{new QFilter("id", "in", billToVch.keySet())});
        for (DynamicObject bill : bills) {
            String sourceBillType = bill.getString("sourcebilltype");
            // A row with a null source type is dropped. An id with no stored bill never reaches
            // this loop, because the query returns no row for it.
            if (sourceBillType != null && sourceBillType.startsWith("er_")) {
                erBills.add(bill);
            }
        }
        return erBills;
    }
}
