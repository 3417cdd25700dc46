package kd.fi.cas.formplugin.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.dao.ManualMatchCheck;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Manual match list plugin. Validates the selected transaction details and business bills
 * before a routine or reverse match is run, and builds the check result for each business bill list.
 */
public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {

    /**
     * Both maps are keyed by the bill list control key. The first entry of the left list in
     * matchFieldMap names the unmatched amount field.
     */
    public static final Map<String, List<String>> billListFieldMap = new LinkedHashMap<>(16);
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);

    /**
     * These are the bill lists allowed per direction. Receipt, pay and exchange bills appear in
     * both sets.
     */
    private static final Set<String> REC_FLOW_DIRECTION_SAME = Stream.of("list_cas_recbill", "list_fca_transupbill", "list_cas_exchangebill", "list_cas_paybill").collect(Collectors.toSet());
    private static final Set<String> PAY_FLOW_DIRECTION_SAME = Stream.of("list_cas_paybill", "list_cas_agentpaybill", "list_ifm_transhandlebill", "list_fca_transdownbill", "list_cas_exchangebill", "list_cas_recbill").collect(Collectors.toSet());

    public List<ManualMatchCheck> matchValidate(String opKey) {
        ManualMatchCheck selectCheck = selectValidate();
        if (selectCheck.isCheckFail()) {
            return Collections.singletonList(selectCheck);
        }
        Map<String, Integer> bizBillIdMap = selectCheck.getBizBillIdMap();
        List<ManualMatchCheck> checkInfoList = new ArrayList<>(bizBillIdMap.size());
        ListSelectedRowCollection detailSelectedRows = selectCheck.getDetailSelectedRows();
        // Primary keys are cast to Long, so detail rows must carry Long ids.
        List<Long> transDetailIdList = detailSelectedRows.stream().map(r -> ((Long) r.getPrimaryKeyValue())).collect(Collectors.toList());

        //获取交易明细信息
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,billno,bizdate,currency,accountbank,bankcheckflag,creditamount,debitamount", new QFilter[]{
                new QFilter("id", "in", transDetailIdList)
        });
        for (Map.Entry<String, Integer> bizBillIdEntry : bizBillIdMap.entrySet()) {
            // Each check is added to the result before it is validated and stays failed unless it
            // reaches setCheckFail(false). The method returns on the first failure, so later lists
            // get no entry.
            ManualMatchCheck checkInfo = new ManualMatchCheck(true);
            checkInfoList.add(checkInfo);
            String bizBillListKey = bizBillIdEntry.getKey();
            BillList bizBillList = (BillList) getControl(bizBillListKey);

            ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
            checkInfo.setBizBillListKey(bizBillListKey);
            Set<Long> billTypeSet = null;
            // The bill type set is built only when pay bills are the only list and more than one
            // is selected. It lets the reverse-match rule below reject mixed pay bill types.
            if (bizBillIdMap.size() == 1 && bizBillIdMap.containsKey("list_cas_paybill") && bizBillIdMap.get("list_cas_paybill") > 1) {
                DynamicObjectCollection payBillList = QueryServiceHelper.query("cas_paybill", "id,billtype", new QFilter[]{
                        new QFilter("id", "in", bizBillSelectedRows.getPrimaryKeyValues())
                });
                billTypeSet = payBillList.stream().map(o -> o.getLong("billtype")).collect(Collectors.toSet());
            }

            List<String> tipsList = new ArrayList<>(5);
            if ("routinematch".equals(opKey)) {
                tipsList.add(ResManager.loadKDString("常规匹配", "ManualMatchPlugin_17", "fi-cas-formplugin", new Object[0]));
                tipsList.add(ResManager.loadKDString("方向一致", "ManualMatchPlugin_19", "fi-cas-formplugin", new Object[0]));
                tipsList.add(ResManager.loadKDString("未匹配收款金额", "ManualMatchPlugin_21", "fi-cas-formplugin", new Object[0]));
            } else if ("reversematch".equals(opKey)) {
                tipsList.add(ResManager.loadKDString("反向匹配", "ManualMatchPlugin_18", "fi-cas-formplugin", new Object[0]));
                tipsList.add(ResManager.loadKDString("方向相反", "ManualMatchPlugin_20", "fi-cas-formplugin", new Object[0]));
                tipsList.add(ResManager.loadKDString("未匹配付款金额", "ManualMatchPlugin_22", "fi-cas-formplugin", new Object[0]));
            }
            // This depends only on map-level data, so in practice it fails on the first pass of
            // the loop.
            if ("reversematch".equals(opKey) && (bizBillIdMap.size() > 1 || (billTypeSet != null && billTypeSet.size() > 1))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据均属于同一单据类型。\r\n示例：所选单据全部都是收款单或者全部都是同名转账单。", "ManualMatchPlugin_8", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                return checkInfoList;
            }
            List<BigDecimal> unMatchDetailAmtList = new ArrayList<>(transDetails.size());
            // 转换为：借贷方向 + 银行账户 + 币种 放入Set，用于判断
            Set<String> acctBankCurrencySet = transDetails.stream().map(o -> {
                String type = null;
                BigDecimal creditAmount = o.getBigDecimal("creditamount");
                BigDecimal debitAmount = o.getBigDecimal("debitamount");
                if (creditAmount != null && creditAmount.compareTo(BigDecimal.ZERO) != 0) {
                    type = "r";
                    unMatchDetailAmtList.add(creditAmount);
                } else if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) != 0) {
                    type = "p";
                    unMatchDetailAmtList.add(debitAmount);
                }
                return String.join("#", type ,o.get("accountbank").toString(),o.get("currency").toString());
            }).collect(Collectors.toSet());
            // More than one key means the details differ in direction, account or currency.
            if (acctBankCurrencySet.size() > 1) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选交易明细的银行账户相同、币种相同、方向唯一，要么全部是收款流水，要么全部是付款流水。", "ManualMatchPlugin_6", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                return checkInfoList;
            }

            String acctBankCurrencyStr = acctBankCurrencySet.toArray()[0].toString();
            String[] acctBankCurrencyArr = acctBankCurrencyStr.split("#");
            String detailDirect = acctBankCurrencyArr[0];
            String detailBank = acctBankCurrencyArr[1];
            String detailCurrency = acctBankCurrencyArr[2];
            Boolean recFlag = false;

            Set<Boolean> detailAmtDirectSet = new HashSet<>(2);
            // Reverse match flips the side: a payment flow is matched against receipt-side bills,
            // so recFlag is true for "p". For example, a payment detail of -100 is reverse matched
            // with a bill whose unmatched receipt amount is 100.
            if ("routinematch".equals(opKey)) {
                recFlag = "r".equals(detailDirect);
            } else if ("reversematch".equals(opKey)) {
                detailAmtDirectSet = unMatchDetailAmtList.stream().map(a -> a.compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toSet());
                if (detailAmtDirectSet.size() > 1) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。反向匹配时，请保证所选交易明细正负数唯一，要么全部是正数，要么全部是负数。", "ManualMatchPlugin_23", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                    return checkInfoList;
                }
                recFlag = "p".equals(detailDirect);
            }

            Set<String> bizBill = recFlag ? REC_FLOW_DIRECTION_SAME : PAY_FLOW_DIRECTION_SAME;
            if (bizBill != null && !bizBill.contains(bizBillListKey)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据与交易明细%2$s。\r\n示例：如果选择收款流水进行%1$s，那么只有%3$s≠0 的业务单据才能参与匹配。", "ManualMatchPlugin_9", "fi-cas-formplugin", new Object[0]), tipsList.get(0), tipsList.get(1), tipsList.get(2)));
                return checkInfoList;
            }

            Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
            // Entry-level selection is detected from a non-null first entry key. The flag changes
            // how bills are checked, how unmatched amounts are computed, and whether agent pay
            // bills are deduplicated.
            boolean entrySelected = entryPKValues.length > 0 && entryPKValues[0] != null;

            String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);
            DynamicObjectCollection bizBills = getBizBillSelectedData(bizBillListKey, null);

            Boolean finalRecFlag = recFlag;
            Set<String> bizBillAcctCurrency = bizBills.stream().map(b -> {
                // Index 1 is the account field and index 2 is the currency field. Exchange bills
                // use their buying side for receipts and their selling side for payments.
                String acctField = billListFieldMap.get(bizBillListKey).get(1);
                String currencyField = billListFieldMap.get(bizBillListKey).get(2);
                if ("list_cas_exchangebill".equals(bizBillListKey)) {
                    acctField = finalRecFlag ? "buyingaccount" : "sellingaccount";
                    currencyField = finalRecFlag ? "buyingcurrency" : "sellingcurrency";
                }
                return String.join("#", b.get(acctField).toString(), b.get(currencyField).toString());
            }).collect(Collectors.toSet());
            if (bizBillAcctCurrency.size() > 1) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据的银行账户相同、币种相同。", "ManualMatchPlugin_29", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                return checkInfoList;
            }

            String bizBillAcctCurrencyStr = bizBillAcctCurrency.toArray()[0].toString();
            String[] bizBillAcctCurrencyArr = bizBillAcctCurrencyStr.split("#");

            // 核对明细与单据的银行账号、明细与单据的币种
            boolean detailBizBillAcctCnyDiff;
            // 收款流水对付款单、付款流水对收款单时，需关联其他流水，且对方银行账号须与明细的银行账号一致
            if ((bizBillListKey.equals("list_cas_paybill") && recFlag) || (bizBillListKey.equals("list_cas_recbill") && !recFlag)) {
                // The first detail stands for all of them, because the set check above left a
                // single account.
                Long acctBankId = transDetails.get(0).getLong("accountbank");
                DynamicObject acctBank = QueryServiceHelper.queryOne("bd_accountbanks", "id,bankaccountnumber", new QFilter[]{
                        new QFilter("id", "=", acctBankId)
                });
                String bankAcctNumber = acctBank.getString("bankaccountnumber");
                String oppBankAcctNumberPro;
                if (recFlag) {
                    oppBankAcctNumberPro = "payeebanknum";
                } else {
                    oppBankAcctNumberPro = "payeracctbanknum";
                }

                detailBizBillAcctCnyDiff = bizBills.stream().anyMatch(p -> !p.getBoolean("relateotherflow")
                        || !bankAcctNumber.equals(p.getString(oppBankAcctNumberPro))
                        || !detailCurrency.equals(bizBillAcctCurrencyArr[1]));
            } else {
                detailBizBillAcctCnyDiff = (!detailBank.equals(bizBillAcctCurrencyArr[0])) || (!detailCurrency.equals(bizBillAcctCurrencyArr[1]));
            }

            if (detailBizBillAcctCnyDiff) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选交易明细和业务单据的银行账户相同、币种相同。", "ManualMatchPlugin_30", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                return checkInfoList;
            }

            List<String> errMsg = new ArrayList<>();
            for (DynamicObject dynObj : bizBills) {
                // Messages from all bills are collected first. Repeated texts are then shown once,
                // joined by new lines.
                List<String> billErrMsg = checkSelectBill(bizBillList.getEntityId(), dynObj, entrySelected);
                if (billErrMsg != null) {
                    errMsg.addAll(billErrMsg);
                }
            }

            if (errMsg != null && errMsg.size() > 0) {
                getView().showErrorNotification(errMsg.stream().distinct().reduce((s1, s2) -> String.join("\n", s1, s2)).get());
                return checkInfoList;
            }
            // 计算未匹配业务金额
            Map<String, BigDecimal> idToUnMatchAmtMap = getUnMatchBizAmtList(bizBills, bizBillListKey, recFlag, unMatchAmtField, entrySelected, checkInfo);

            // A zero unmatched amount means the bill has nothing left on this side. It gets the
            // same message as a direction mismatch.
            boolean haveZeroAmt = idToUnMatchAmtMap.values().stream().anyMatch(amt -> amt.compareTo(BigDecimal.ZERO) == 0);
            if (haveZeroAmt) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据与交易明细%2$s。\r\n示例：如果选择收款流水进行%1$s，那么只有%3$s≠0 的业务单据才能参与匹配。", "ManualMatchPlugin_9", "fi-cas-formplugin", new Object[0]), tipsList.get(0), tipsList.get(1), tipsList.get(2)));
                return checkInfoList;
            }

            if ("reversematch".equals(opKey)) {
                // 反向匹配时，所选业务单据未匹配金额的正负是否唯一
                Set<Boolean> unMatchAmtDirectSet = idToUnMatchAmtMap.values().stream().map(a -> a.compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toSet());
                if (unMatchAmtDirectSet.size() > 1) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。反向匹配时，请保证所选业务单据未匹配金额正负数唯一。示例：如果交易明细付款金额= -100，那么所选业务单据未匹配收款金额必须全部是正数；反之，如果交易明细付款金额=100，那么所选业务单据未匹配收款金额必须全部是负数。", "ManualMatchPlugin_24", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                    return checkInfoList;
                }
                // 反向匹配时，交易明细金额和单据未匹配金额须正负相反
                Boolean detailAmtDirect = detailAmtDirectSet.toArray(new Boolean[0])[0];
                Boolean unMatchAmtDirect = unMatchAmtDirectSet.toArray(new Boolean[0])[0];
                // Reverse match needs opposite signs, so equal signs are rejected.
                // detailAmtDirectSet is filled only in the reversematch branch above, which is the
                // only path that reaches this line.
                if ((detailAmtDirect && unMatchAmtDirect) || (!detailAmtDirect && !unMatchAmtDirect)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("所选交易明细与业务单据不满足反向匹配条件，请重新选择。\r\n示例：交易明细付款金额= -100，那么与之反向匹配的单据的未匹配收款金额=100。", "ManualMatchPlugin_38", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                    return checkInfoList;
                }
            }

            checkInfo.setIdToUnMatchAmtMap(idToUnMatchAmtMap);
            checkInfo.setRecFlag(recFlag);

            // This is the sum of the nonzero credit or debit amounts, for example 100 + 50 = 150.
            // An empty list gives zero.
            BigDecimal transDetailAmtSum = unMatchDetailAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            checkInfo.setTransDetailAmtSum(transDetailAmtSum);

            //代付单进行主表操作时，去除重复的数据
            if ("list_cas_agentpaybill".equals(bizBillListKey) && !entrySelected) {
                List<DynamicObject> reDynObj = new ArrayList<>(5);
                Set<Long> idSet = new HashSet<>(5);
                for (DynamicObject agentBill : bizBills) {
                    long agentId = agentBill.getLong("id");
                    if (idSet.contains(agentId)) {
                        reDynObj.add(agentBill);
                        continue;
                    }
                    idSet.add(agentId);
                }
                bizBills.removeAll(reDynObj);
            }
            checkInfo.setBizBills(bizBills);
            checkInfo.setTransDetails(transDetails);
            checkInfo.setEntrySelected(entrySelected);
            // This is reached only when every check for this list has passed.
            checkInfo.setCheckFail(false);
        }
        return checkInfoList;
    }

}
