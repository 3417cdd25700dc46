/*
 * Prepares each payment bill in the context for saving by filling in missing ids and bill numbers.
 * A bill or entry whose id is null or 0 gets a new long id generated for its entity alias. A bill
 * whose number is null gets one from the cas_paybill coding rule for its org, and ids and numbers
 * that already exist are kept.
 */
package kd.fi.cas.business.paysche.push.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.fi.cas.business.paysche.push.PushContext;
import kd.fi.cas.helper.CodeRuleHelper;

public class InitPayBillInfoAction extends AbstractActionChain {

    private PushContext context;

    public InitPayBillInfoAction(PushContext context) {
        this.context = context;
    }

    @Override
    public void doExecute() {
        for (DynamicObject payBill : context.getPayBillList()) {
            //生成单据id
            if (payBill.getPkValue() == null || Long.parseLong(payBill.getPkValue().toString()) == 0) {
                payBill.set("id", DB.genLongId(payBill.getDataEntityType().getAlias()));
            }
            DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                //生成分录id
                if (entry.get("id") == null || Long.parseLong(entry.getString("id")) == 0) {
                    // Entry ids are generated with the entry collection type's alias, not the
                    // bill's alias.
                    entry.set("id", DB.genLongId(entryList.getDynamicObjectType().getAlias()));
                }
            }
            if (payBill.getString("billno") == null) {
                String orgId = payBill.getDynamicObject("org").getString("id");
                String billNo = CodeRuleHelper.generateNumber("cas_paybill", payBill, orgId, null);
                payBill.set("billno", billNo);
            }
        }
    }
}
