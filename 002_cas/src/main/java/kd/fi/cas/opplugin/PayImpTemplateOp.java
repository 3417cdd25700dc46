/*
 * Applies an enabled payment-plan template to the pay bills being processed. When the operation
 * carries a tempid option, the plan and the bills are reloaded, plan values are copied onto each
 * bill and its entry rows, and the bills are saved inside the operation's transaction. Extension
 * plugins can add field pairs: keys widen the pay-bill query and values widen the plan query, so
 * both loads and the final copy use the same map. Validation is handled by the template validator
 * registered in onAddValidators.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.FieldMapFillHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.paymentbill.PayImpTemplateValidator;
import kd.sdk.fi.cas.extpoint.paybill.IInterPayPlanField;

public class PayImpTemplateOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayImpTemplateValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Without bills or without a tempid option, the transaction step changes nothing.
        if (dataEntities != null && dataEntities.length > 0 && getOption().containsVariable("tempid")) {
            String tempid = getOption().getVariableValue("tempid");
            if (CasHelper.isEmpty(tempid)) {
                return;
            }
            // Extension fields mapped from the payment plan onto the payment bill
            Map<String, String> extFieldMap = getExtFieldMap();
            // tempid must parse as a long, because a non-numeric value makes Long.valueOf throw.
            // Only a plan whose enable flag is "1" matches.
            QFilter filter = new QFilter("id", "=", Long.valueOf(tempid));
            filter.and(new QFilter("enable", "=", "1"));
            DynamicObject payPlan = BusinessDataServiceHelper.loadSingle("cas_interpayplan", FieldMapFillHelper.getQueryField("id,number,org,filtercon,payeracctbank,settletype,paymentchannel,usage,e_expenseitem", new HashSet<>(extFieldMap.values())), new QFilter[]{filter});
            Set<Long> idSet = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toSet());
            // The bills are reloaded by id so the listed fields and the extension keys are
            // present. These reloaded objects, not the operation's entities, are the ones changed
            // and saved.
            DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", FieldMapFillHelper.getQueryField("id,billno,payeracctbank,payeracctcash,payerbank,settletype,paymentchannel,usage,openorg,settleorg,entry.e_expenseitem", extFieldMap.keySet()), new QFilter[]{new QFilter("id", "in", idSet)});
            if (!CasHelper.isEmpty(payBills)) {
                for (DynamicObject payBill : payBills) {
                    DynamicObject payerAcctBank = payPlan.getDynamicObject("payeracctbank");
                    if (payerAcctBank != null) {
                        // The plan holds only a reference, so the full bank account, with its bank
                        // and open org, is read from the cache and replaces the reference.
                        payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache(payerAcctBank.getPkValue(), "bd_accountbanks", "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface");
                        DynamicObject openOrg = payBill.getDynamicObject("openorg");
                        // The account's open org is copied only when the bill has none, and then
                        // every entry row's settle org follows it. A bill that already has an open
                        // org keeps its own orgs.
                        if (CasHelper.isNotEmpty(payerAcctBank) && openOrg == null) {
                            payBill.set("openorg", payerAcctBank.getDynamicObject("openorg"));
                            setSettleorg(payBill);
                        }
                    }
                    payBill.set("payeracctbank", payerAcctBank);
                    // The payer bank follows the reloaded account and is cleared when there is none.
                    payBill.set("payerbank", payerAcctBank == null ? null : payerAcctBank.get("bank"));
                    // Any cash account is cleared, so afterwards the payer is set only through the
                    // plan's bank account or left empty.
                    payBill.set("payeracctcash", null);
                    // Settle type, payment channel and expense item are overwritten only when the
                    // plan has a value. Usage below is copied even when empty, which clears the
                    // bill's usage.
                    DynamicObject payPlanSettleType = payPlan.getDynamicObject("settletype");
                    if (EmptyUtil.isNoEmpty(payPlanSettleType)) {
                        payBill.set("settletype", payPlanSettleType);
                    }
                    Object paymentchannel = payPlan.get("paymentchannel");
                    if (EmptyUtil.isNoEmpty(paymentchannel)) {
                        payBill.set("paymentchannel", paymentchannel);
                    }
                    payBill.set("usage", payPlan.get("usage"));
                    DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
                    for (DynamicObject row : entry) {
                        // The same plan expense item goes to every entry row. Rows keep their own
                        // item when the plan has none.
                        DynamicObject expenseitem = payPlan.getDynamicObject("e_expenseitem");
                        if (EmptyUtil.isNoEmpty(expenseitem)) {
                            row.set("e_expenseitem", expenseitem);
                        }
                    }
                    FieldMapFillHelper.fillExtField(payBill, payPlan, extFieldMap);
                }
                SaveServiceHelper.save(payBills);
            }
        }
    }

    /**
     * Copies the header open org to each entry row's settle org, so it must run after openorg is
     * set, as the caller does.
     */
    private void setSettleorg(DynamicObject payBill) {
        DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
        DynamicObject openorg = payBill.getDynamicObject("openorg");
        for (DynamicObject rowInfo : entry) {
            rowInfo.set("settleorg", openorg);
        }
    }


    /**
     * Asks extension plugins for a pay-bill-to-plan field map and uses only the first returned
     * map, filtering it in place with the pay-bill remove condition. An empty map comes back when
     * no plugin answers or the map is null or empty, so callers never get null.
     */
    private Map<String, String> getExtFieldMap() {
        PluginProxy<IInterPayPlanField> pluginProxy = PluginProxy.create(IInterPayPlanField.class, "kd.sdk.fi.cas.extpoint.paybill.IInterPayPlanField.getExtFieldMap");
        List<Map<String, String>> extFieldMaps = pluginProxy.callReplace(f -> f.getExtFieldMap());
        if (EmptyUtil.isNoEmpty(extFieldMaps)) {
            Map<String, String> extFieldMap = extFieldMaps.get(0);
            if (extFieldMap != null) {
                if (!extFieldMap.isEmpty()) {
                    FieldMapFillHelper.filterExtFieldMap(extFieldMap, FieldMapFillHelper.getPayBillRemoveCondition());
                    return extFieldMap;
                } else {
                    return Collections.emptyMap();
                }
            }
        }
        return Collections.emptyMap();
    }
}
