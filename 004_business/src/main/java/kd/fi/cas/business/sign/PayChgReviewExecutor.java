/*
 * Writes changed payment or payee details from change bills onto their source pay bills within a
 * sign flow, and writes the original details back when signing fails. prepareSignData loads each
 * source bill, applies the change bill's after values, saves them in its own transaction and
 * returns the source bill ids. doSignOperation runs the paychgconfirm operation on an id list.
 * doSignOperateSuccess matches ids against each change bill's sourcebillid and marks those change
 * bills confirmed. doSignOperateFailed checks every change bill again and restores before values,
 * and the messages it collects are read through getErrorMessage.
 */
package kd.fi.cas.business.sign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.AdminDivision;
import kd.fi.cas.sign.ISignExecutor;
import kd.fi.cas.util.EmptyUtil;

public class PayChgReviewExecutor implements ISignExecutor {

    private static Log logger = LogFactory.getLog(PayChgReviewExecutor.class);

    /**
     * Change bills given to the constructor and shared by every step; each is read for
     * sourcebillid, chgtype, billstatus, billno, iscashconfirm and an entrys collection whose rows
     * hold before and after values.
     */
    private List<DynamicObject> payChgBillList;

    /**
     * Appended to only by doSignOperateFailed, one line per rejected change bill, each ending in a
     * newline that getErrorMessage trims.
     */
    private StringBuilder errorMessage = new StringBuilder();

    /**
     * Change bill id to source bill id; only its values are used, as the id list that
     * prepareSignData returns.
     */
    private Map<Long, Long> payChgToPayBillMap;

    /**
     * Entity name used to load source bills in prepareSignData and as the entity of the
     * paychgconfirm operation; doSignOperateFailed reads each change bill's own sourcetype
     * instead.
     */
    private String sourceType;

    public PayChgReviewExecutor(List<DynamicObject> payChgBillList, String sourceType) {
        this.payChgBillList = payChgBillList;
        this.sourceType = sourceType;
    }

    @Override
    public List<Object> prepareSignData() {
        // Rebuilt on each call, so a repeated call replaces the earlier mapping.
        payChgToPayBillMap = new HashMap<>(payChgBillList.size());
        List<DynamicObject> bizBillList = new ArrayList<>(payChgBillList.size());
        for (DynamicObject chgBill : payChgBillList) {
            // Loads a fresh copy of the source bill for each change bill, using the constructor's
            // entity name rather than the change bill's sourcetype.
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(
                    chgBill.getLong("sourcebillid"),
                    sourceType);
            //根据变更类型区分支付信息变更或收款信息变更
            sourceBill.getString("billstatus");
            DynamicObjectCollection chgBillEntrys = chgBill.getDynamicObjectCollection("entrys");
            String chgtype = chgBill.getString("chgtype");

            if ("paychg".equals(chgtype)) {
                // Only the first entry row is read for a payment change, so entrys must hold at
                // least one row.
                DynamicObject rowData = chgBillEntrys.get(0);
                //支付信息变更：变更后值为空时取原值
                payInfoChangeDeal(rowData, sourceBill, sourceType);
                bizBillList.add(sourceBill);
            } else if ("recchg".equals(chgtype)) {
                //收款信息变更
                recInfoChangeDeal(chgBillEntrys, sourceBill, sourceType);
                bizBillList.add(sourceBill);
            }
            // Every change bill adds an entry, but only paychg and recchg bills have their source
            // bill saved, so any other chgtype still contributes its source id to the result
            // unchanged.
            payChgToPayBillMap.put(chgBill.getLong("id"), sourceBill.getLong("id"));
        }
        // The save runs in a new transaction; on error it is logged, marked for rollback and
        // rethrown, so no ids are returned.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(bizBillList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error(e);
                handle.markRollback();
                throw e;
            }
        }
        // HashMap values follow no set order, so the returned ids need not follow the order of
        // payChgBillList.
        return new ArrayList<>(payChgToPayBillMap.values());
    }

    //支付信息变更处理：有变更值取变更值，否则取原值
    private void payInfoChangeDeal(DynamicObject rowData, DynamicObject sourceBill, String sourceType) {
        // All after values are read first; most of them fall back below to the before value on the
        // same row, so the source bill ends with either the changed or the original value.
        Object aftersettletype = rowData.get("aftersettletype");
        Object aftersettletnumber = rowData.get("aftersettletnumber");
        DynamicObject afterpayeracctbank = rowData.getDynamicObject("afterpayeracctbank");//付款账号银行
        DynamicObject afterpayeracctcash = rowData.getDynamicObject("afterpayeracctcash");//付款账号资金
        DynamicObject afterpayerbank = rowData.getDynamicObject("afterpayerbank");//付款银行
        Object afterusage = rowData.get("afterusage");//用途
        Object afterpaychannel = rowData.get("afterpaychannel");//支付渠道
        Object afterbizdate = rowData.get("afterbizdate");//付款日期
        Object afterinstitutioncode = rowData.get("afterinstitutioncode");
        Object afterinstitutionname = rowData.get("afterinstitutionname");
        boolean isBankChangeToCash = false;
        // isBankChangeToCash is set only when both settle types are present, their settlementtype
        // codes differ and the new one is "0"; for example, before "1" and after "0" sets it.
        if (EmptyUtil.isNoEmpty(aftersettletype) && EmptyUtil.isNoEmpty(rowData.get("settletype"))) {
            String afterSettleTypeStr = ((DynamicObject) aftersettletype).getString("settlementtype");
            String beforeSettleTypeStr = ((DynamicObject) rowData.get("settletype")).getString("settlementtype");
            //结算方式改为现金时，不带出原付款账号银行
            if (!afterSettleTypeStr.equals(beforeSettleTypeStr) && "0".equals(afterSettleTypeStr)) {//现金
                isBankChangeToCash = true;
            }
        }
        if (CasHelper.isEmpty(aftersettletype)) {
            aftersettletype = rowData.get("settletype");
        }
        if (CasHelper.isEmpty(aftersettletnumber)) {
            aftersettletnumber = rowData.get("settletnumber");
        }
        // The only fallback with an extra condition: once the flag is set, an empty
        // afterpayeracctbank stays empty, so payeracctbank and feeactbank become null.
        if (CasHelper.isEmpty(afterpayeracctbank) && !isBankChangeToCash) {
            afterpayeracctbank = rowData.getDynamicObject("payeracctbank");
        }
        if (CasHelper.isEmpty(afterpayeracctcash)) {
            afterpayeracctcash = rowData.getDynamicObject("payeracctcash");
        }
        if (CasHelper.isEmpty(afterpayerbank)) {
            afterpayerbank = rowData.getDynamicObject("payerbank");
        }
        if (CasHelper.isEmpty(afterusage)) {
            afterusage = rowData.get("usage");
        }
        if (CasHelper.isEmpty(afterpaychannel)) {
            afterpaychannel = rowData.get("paychannel");
        }
        if (CasHelper.isEmpty(afterbizdate)) {
            afterbizdate = rowData.get("bizdate");
        }
        // Account and bank references are written as primary keys, or as null when nothing remains
        // after fallback.
        sourceBill.set("paymentchannel", afterpaychannel);
        sourceBill.set("settletype", aftersettletype);
        sourceBill.set("settletnumber", aftersettletnumber);
        sourceBill.set("payeracctbank", CasHelper.isEmpty(afterpayeracctbank) ? null : afterpayeracctbank.getPkValue());
        sourceBill.set("payerbank", CasHelper.isEmpty(afterpayerbank) ? null : afterpayerbank.getPkValue());
        // Only pay bills take usage, the cash payer account and the institution pair; the pair is
        // copied only when an after institution code exists, and the after name goes with it even
        // if empty.
        if ("cas_paybill".equals(sourceType)) {
            sourceBill.set("usage", afterusage);
            sourceBill.set("payeracctcash", CasHelper.isEmpty(afterpayeracctcash) ? null : afterpayeracctcash.getPkValue());
            if (CasHelper.isNotEmpty(afterinstitutioncode)) {
                sourceBill.set("institutioncode", afterinstitutioncode);
                sourceBill.set("institutionname", afterinstitutionname);
            }
        } else if ("cas_agentpaybill".equals(sourceType)) {
            // Agent pay bills take the combine-record flag straight from the after column with no
            // fallback, and keep the cash account under accountcash.
            Object isaftercombinerecord = rowData.get("isaftercombinerecord");
            sourceBill.set("isagencypersonpay", isaftercombinerecord);
            sourceBill.set("accountcash", EmptyUtil.isNoEmpty(afterpayeracctcash) ? afterpayeracctcash.getPkValue() : null);
        }
        sourceBill.set("bizdate", afterbizdate);
        // Must come after payeracctbank is set, since it copies whatever value that step stored.
        sourceBill.set("feeactbank", sourceBill.get("payeracctbank")); //手续费账号同付款账号银行
    }

    //收款信息变更处理：变更后值不为空时回写
    private void recInfoChangeDeal(DynamicObjectCollection chgBillEntrys, DynamicObject sourceBill, String sourceType) {
        // Unlike payment changes, each payee value is written only when its after value is
        // non-empty, so an empty after column leaves the source bill's current value; source types
        // other than these two are left untouched.
        if (sourceType.equals("cas_paybill")) {
            DynamicObject rowData = chgBillEntrys.get(0);
            Object afterrecername = rowData.get("afterrecername");
            Object afterusage = rowData.get("afterusage");
            Object afterinstitutioncode = rowData.get("afterinstitutioncode");
            Object afterinstitutionname = rowData.get("afterinstitutionname");
            if (!CasHelper.isEmpty(afterrecername)) {
                sourceBill.set("recaccbankname", afterrecername);
            }
            if (!CasHelper.isEmpty(afterusage)) {
                sourceBill.set("usage", afterusage);
            }
            // The new payee account number comes from the changerecacctbank column, not from an
            // after-prefixed one.
            String afterrecacctbank = rowData.getString("changerecacctbank");
            if (!CasHelper.isEmpty(afterrecacctbank)) {
                sourceBill.set("payeebanknum", afterrecacctbank);
            }
            DynamicObject afterrecerbank = rowData.getDynamicObject("afterrecerbank");
            if (!CasHelper.isEmpty(afterrecerbank)) {
                // The new bank is reloaded as bd_bebank from the cache; if that yields nothing, no
                // field derived from the bank is changed.
                DynamicObject payeebank = BusinessDataServiceHelper.loadSingleFromCache(afterrecerbank.getPkValue(), "bd_bebank");
                if (CasHelper.isNotEmpty(payeebank)) {
                    sourceBill.set("payeebank", payeebank.getPkValue());
                    sourceBill.set("payeebankname", payeebank.getLocaleString("name").getLocaleValue());

                    // Country, province and city come from the bank's administrative division and
                    // are skipped when none is returned.
                    AdminDivision adminDivision = BaseDataHelper.getAdminDivision(payeebank);
                    if (null != adminDivision) {
                        sourceBill.set("reccountry", adminDivision.getCountry());
                        sourceBill.set("recprovince", adminDivision.getProvince());
                        sourceBill.set("reccity", adminDivision.getCity());
                    }
                    sourceBill.set("recbanknumber", payeebank.getString("union_number"));
                    sourceBill.set("recswiftcode", payeebank.getString("swift_code"));
                    sourceBill.set("recroutingnum", payeebank.getString("routingnum")); // 路由号
                    sourceBill.set("recothercode", payeebank.getString("other_code")); // 其他标识码
                    sourceBill.set("recbankaddress", payeebank.getString("address_eng")); // 英文地址
                }
            }
            // Explicit province, city and bank number are applied after the values taken from the
            // bank, so they win: a new bank whose division gives one province, together with a
            // different afterrecprovince on the row, ends with the row's province.
            String afterrecprovince = rowData.getString("afterrecprovince");
            if (EmptyUtil.isNoEmpty(afterrecprovince)) {
                sourceBill.set("recprovince", afterrecprovince);
            }
            String afterreccity = rowData.getString("afterreccity");
            if (EmptyUtil.isNoEmpty(afterreccity)) {
                sourceBill.set("reccity", afterreccity);
            }
            String afterrecbanknumber = rowData.getString("afterrecbanknumber");
            if (EmptyUtil.isNoEmpty(afterrecbanknumber)) {
                sourceBill.set("recbanknumber", afterrecbanknumber);
            }
            // Code and name are checked separately here, each written only when non-empty, unlike
            // payment changes, where the name follows the code.
            if (CasHelper.isNotEmpty(afterinstitutioncode)) {
                sourceBill.set("institutioncode", afterinstitutioncode);
            }
            if (EmptyUtil.isNoEmpty(afterinstitutionname)) {
                sourceBill.set("institutionname", afterinstitutionname);
            }
        } else if (sourceType.equals("cas_agentpaybill")) {
            // Agent pay bills pass every change row to PayInfoChgHelper, not only the first.
            PayInfoChgHelper.reWriteAgtEntryInfo(sourceBill, chgBillEntrys);
        }
    }

    @Override
    public OperationResult doSignOperation(List<Object> idList, OperateOption option) {
        // Runs paychgconfirm on the given ids in a new transaction and hands the result back as it
        // is; an exception marks the transaction for rollback and propagates.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                String payEntityName = sourceType;
                OperationResult signResult = OperateServiceHelper.execOperateWithoutThrow("paychgconfirm",
                        payEntityName, idList.toArray(), option);
                return signResult;
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    @Override
    public void doSignOperateSuccess(List<Object> successIdList) {
        // Each succeeded id is compared with every change bill, so several change bills on one
        // source bill are all marked, and a repeated id adds a bill twice.
        List<DynamicObject> successPayChgBillList = new ArrayList<>();
        for (Object payBillid : successIdList) {
            for (DynamicObject payChgBill : payChgBillList) {
                // getLong returns a primitive, so the id is cast to Long, unboxed and compared by
                // value; an id of another type fails the cast.
                if (payChgBill.getLong("sourcebillid") == (Long) payBillid) {
                    successPayChgBillList.add(payChgBill);
                }
            }

        }
        for (DynamicObject payChgBill : successPayChgBillList) {
            // doSignOperateFailed later skips bills whose iscashconfirm reads true.
            payChgBill.set("iscashconfirm", "1");
        }
        // Saved in a new transaction, rolled back and rethrown on error; an empty match list still
        // reaches the save.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(successPayChgBillList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error(e);
                handle.markRollback();
                throw e;
            }
        }

    }

    @Override
    public void doSignOperateFailed(Exception e) {
        // On failure, eligible change bills have their source pay bills restored from the original
        // (before) values in the first entry row, agent pay bill rows from those of their change rows.
        List<DynamicObject> payBillList = new ArrayList<>(payChgBillList.size());
        // Checks run in order and stop at the first one that fails, adding one message line: the
        // change bill is audited, not yet confirmed, its source is audited unless it is a pay bill
        // or agent pay bill, and a pay bill's status is allowed by its org's cs195 parameter.
        for (DynamicObject chgBill : payChgBillList) {
            if (!BillStatusEnum.AUDIT.getValue().equals(chgBill.getString("billstatus"))) {
                errorMessage.append(String.format(ResManager.loadKDString("变更单“%s”：只有已审核的单据才能确认。",
                        "PayChgReviewExecutor_0", "fi-cas-formplugin", new Object[0]),
                        chgBill.getString("billno"))).append('\n');
                continue;
            }
            if (chgBill.getBoolean("iscashconfirm")) {
                errorMessage.append(String.format(ResManager.loadKDString("变更单“%s”：已确认，无需重复确认。",
                        "PayChgReviewExecutor_1", "fi-cas-formplugin", new Object[0]), chgBill.getString("billno")))
                        .append('\n');
                continue;
            }
            // This local variable, read from the change bill, hides the field, so restoring
            // follows each bill's own recorded type.
            String sourceType = chgBill.getString("sourcetype");
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(
                    chgBill.getLong("sourcebillid"),
                    sourceType);
            String billStatus = sourceBill.getString("billstatus");
            if (!SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(sourceType)
                    && !SourceBillTypeEnum.PAYBILL.getValue().equals(sourceType)
                    && !BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                String sourceName = SourceBillTypeEnum.getName(sourceType);
                errorMessage.append(String.format(ResManager.loadKDString("变更单“%1$s”：关联的%2$s“%3$s”只有已审核才能进行支付信息变更。",
                        "PayChgReviewExecutor_2", "fi-cas-formplugin", new Object[0]), chgBill.getString("billno"),
                        sourceName, sourceBill.getString("billno"))).append('\n');
                continue;
            }
            if (SourceBillTypeEnum.PAYBILL.getValue().equals(sourceType)) {
                String sourceName = SourceBillTypeEnum.getName(sourceType);
                Long orgId = sourceBill.getDynamicObject("org").getLong("id");
                // The cs195 parameter of the source bill's org gives the set of allowed status
                // values, and the source's billstatus must be among them.
                Set<String> cs195 = SystemParameterHelper.getParameterComboxs(orgId, "cs195");
                if (!cs195.contains(billStatus)) {
                    errorMessage.append(String.format(ResManager.loadKDString("变更单（%1$s）：关联的%2$s（%3$s）只有在系统参数允许发起变更的单据状态才能进行支付信息变更。",
                            "PayChgReviewExecutor_3", "fi-cas-business", new Object[0]), chgBill.getString("billno"),
                            sourceName, sourceBill.getString("billno"))).append('\n');
                    continue;
                }
            }

            DynamicObjectCollection chgBillEntrys = chgBill.getDynamicObjectCollection("entrys");
            // Before values come from the first entry row, so the change bill must hold at least
            // one.
            DynamicObject rowData = chgBillEntrys.get(0);
            // Pay bill and agent pay bill sources are restored and saved; other source types
            // just pass through the checks.
            if (sourceType.equals("cas_paybill")) {
                if ("paychg".equals(chgBill.getString("chgtype"))) {
                    Object settletype = rowData.get("settletype");
                    Object settletnumber = rowData.get("settletnumber");
                    DynamicObject payeracctbank = rowData.getDynamicObject("payeracctbank");
                    DynamicObject payerbank = rowData.getDynamicObject("payerbank");
                    Object usage = rowData.get("usage");
                    Object paychannel = rowData.get("paychannel");
                    Object bizdate = rowData.get("bizdate");
                    sourceBill.set("paymentchannel", paychannel);
                    sourceBill.set("settletype", settletype);
                    sourceBill.set("settletnumber", settletnumber);
                    sourceBill.set("payeracctbank", CasHelper.isEmpty(payeracctbank) ? null : payeracctbank.getPkValue());
                    sourceBill.set("payerbank", CasHelper.isEmpty(payerbank) ? null : payerbank.getPkValue());
                    sourceBill.set("usage", usage);
                    sourceBill.set("bizdate", bizdate);
                    DynamicObject payeracctcash = rowData.getDynamicObject("payeracctcash");
                    sourceBill.set("payeracctcash", CasHelper.isEmpty(payeracctcash) ? null : payeracctcash.getPkValue());
                    // Institution fields go back only when an after institution code exists, the
                    // same condition under which prepareSignData wrote them.
                    if (CasHelper.isNotEmpty(rowData.get("afterinstitutioncode"))) {
                        sourceBill.set("institutioncode", rowData.get("institutioncode"));
                        sourceBill.set("institutionname", rowData.get("institutionname"));
                    }
                    // Recomputed after payeracctbank is restored, so the fee account follows the
                    // original payer account.
                    sourceBill.set("feeactbank", sourceBill.get("payeracctbank")); //手续费账号同付款账号银行
                } else {
                    // Payee values are restored without checks, so empty before values clear the
                    // fields.
                    Object recername = rowData.get("recername");
                    Object recacctbank = rowData.get("recacctbank");
                    DynamicObject recerbank = rowData.getDynamicObject("recerbank");
                    Object usage = rowData.get("usage");
                    sourceBill.set("recaccbankname", recername);
                    sourceBill.set("payeebanknum", recacctbank);
                    sourceBill.set("payeebank", CasHelper.isEmpty(recerbank) ? null : recerbank.getPkValue());
                    sourceBill.set("payeebankname", CasHelper.isEmpty(recerbank) ? null : recerbank.get("name"));
                    sourceBill.set("usage", usage);
                    // The fields that a new bank brought go back to those of the original bank.
                    if (CasHelper.isNotEmpty(rowData.get("afterrecerbank"))) {
                        // When the before bank is empty, payeebank is null and the swift, routing,
                        // other-code and address fields are set to null.
                        DynamicObject payeebank = CasHelper.isEmpty(recerbank) ? null : BusinessDataServiceHelper.loadSingleFromCache(recerbank.getPkValue(), "bd_bebank");
                        AdminDivision adminDivision = BaseDataHelper.getAdminDivision(payeebank);
                        sourceBill.set("reccountry", null == adminDivision ? null : adminDivision.getCountry());
                        sourceBill.set("recswiftcode", null == payeebank ? null : payeebank.getString("swift_code"));
                        sourceBill.set("recroutingnum", null == payeebank ? null : payeebank.getString("routingnum"));
                        sourceBill.set("recothercode", null == payeebank ? null : payeebank.getString("other_code"));
                        sourceBill.set("recbankaddress", null == payeebank ? null : payeebank.getString("address_eng"));
                    }
                    // Set from the row whether or not the bank changed, and after the bank block,
                    // so they override it.
                    sourceBill.set("recprovince", rowData.get("recprovince"));
                    sourceBill.set("reccity", rowData.get("reccity"));
                    sourceBill.set("recbanknumber", rowData.get("recbanknumber"));
                }
                payBillList.add(sourceBill);
            } else if (sourceType.equals("cas_agentpaybill")) {
                if ("paychg".equals(chgBill.getString("chgtype"))) {
                    // Agent payment changes restore the payer fields and the combine-record flag
                    // in the same way, with no usage or institution fields.
                    DynamicObject payeracctbank = rowData.getDynamicObject("payeracctbank");
                    DynamicObject payerbank = rowData.getDynamicObject("payerbank");
                    DynamicObject payeracctcash = rowData.getDynamicObject("payeracctcash");
                    sourceBill.set("paymentchannel", rowData.get("paychannel"));
                    sourceBill.set("settletype", rowData.get("settletype"));
                    sourceBill.set("settletnumber", rowData.get("settletnumber"));
                    sourceBill.set("payeracctbank", CasHelper.isEmpty(payeracctbank) ? null : payeracctbank.getPkValue());
                    sourceBill.set("payerbank", CasHelper.isEmpty(payerbank) ? null : payerbank.getPkValue());
                    sourceBill.set("isagencypersonpay", rowData.get("iscombinerecord"));
                    sourceBill.set("accountcash", CasHelper.isEmpty(payeracctcash) ? null : payeracctcash.getPkValue());
                    sourceBill.set("bizdate", rowData.get("bizdate"));
                    sourceBill.set("feeactbank", sourceBill.get("payeracctbank")); //手续费账号同付款账号银行
                } else {
                    // Each changed entry row takes back the payee values kept on its change row.
                    for (DynamicObject chgRow : chgBillEntrys) {
                        for (DynamicObject agtEntryRow : sourceBill.getDynamicObjectCollection("entry")) {
                            // Source entry rows are matched by primary key against the change
                            // row's sourceentryid; rows with no match keep their current values.
                            if (agtEntryRow.getPkValue().equals(chgRow.getLong("sourceentryid"))) {
                                agtEntryRow.set("payeename", chgRow.get("recername"));
                                agtEntryRow.set("e_remark", chgRow.get("usage"));
                                agtEntryRow.set("payeeacctbank", chgRow.get("recacctbank"));
                                agtEntryRow.set("payeebankname", chgRow.get("payeebankname"));
                                agtEntryRow.set("recprovince", chgRow.get("recprovince"));
                                agtEntryRow.set("reccity", chgRow.get("reccity"));
                                agtEntryRow.set("payeebanknumber", chgRow.get("recbanknumber"));
                            }
                        }
                    }
                }
                payBillList.add(sourceBill);
            }
        }
        // All restored bills are saved together without opening a new transaction, unlike the
        // other saves; an empty list still reaches the save.
        SaveServiceHelper.save(payBillList.toArray(new DynamicObject[0]));
    }

    @Override
    public String getId() {
        return "review";
    }

    @Override
    public String getErrorMessage() {
        // Drops the trailing newline of the last message, and returns null instead of an empty
        // string when doSignOperateFailed has rejected no bill.
        if (errorMessage.length() > 0) {
            return errorMessage.substring(0, errorMessage.length() - 1);
        }
        return null;
    }

}
