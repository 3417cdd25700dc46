/*
 * Audit operation for the receipt-info change bill, acting only on bills whose change type is
 * recchg and whose source is cas_payapplybill. For each such bill it loads the source payment
 * application and copies the changed payee bank, bank name, account and institution values onto
 * matching application entries and onto payment-info rows that are not yet paying. It then marks
 * the change bill cash-confirmed and saves both bills. Each change entry's sourceentryid is
 * matched against the application entry's primary key and against each payment-info row's
 * entry_applyid.
 */
package kd.fi.cas.opplugin.changebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.changebill.PayApplyRecChgAuditValidator;

/**
 * @Desc 收款信息修改单 审核
 **/
public class PayApplyRecChgAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Change type code for receipt-account changes; bills with any other chgtype are skipped.
     */
    private static final String RECCHG = "recchg";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every key read in beginOperationTransaction must be listed here, including the entrys
        // collection and each entry field, or the loaded bill would lack it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("chgtype");
        fieldKeys.add("sourcetype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("entrys");
        fieldKeys.add("entrys.sourceentryid");
        fieldKeys.add("entrys.afterrecerbank");
        fieldKeys.add("entrys.afterrecerbankname");
        fieldKeys.add("entrys.chguseraccbank");
        fieldKeys.add("entrys.changerecacctbank");
        fieldKeys.add("entrys.chgpayeeaccbankid");
        fieldKeys.add("entrys.chgpayeeaccbank");
        fieldKeys.add("entrys.afterinstitutioncode");
        fieldKeys.add("entrys.afterinstitutionname");
        fieldKeys.add("entrys.chgaccountname");
        fieldKeys.add("iscashconfirm");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        PayApplyRecChgAuditValidator validator = new PayApplyRecChgAuditValidator();
        e.addValidator(validator);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // Any other combination of change type and source leaves the source bill untouched.
            if (dynamicObject.getString("chgtype").equals(RECCHG) && dynamicObject.getString("sourcetype").equals("cas_payapplybill")) {
                // 更新来源单的变更状态和收款账号
                Long sourcebillid = dynamicObject.getLong("sourcebillid");
                // The source bill is loaded from the database, modified in memory, and saved at
                // the end of this block.
                DynamicObject cas_payapplybill = BusinessDataServiceHelper.loadSingle(sourcebillid, "cas_payapplybill");

                DynamicObjectCollection entrys = (DynamicObjectCollection) dynamicObject.get("entrys");
                DynamicObjectCollection applyentrys = cas_payapplybill.getDynamicObjectCollection("cas_payapplyentry");
                // Every application entry is compared with every change entry, so an application
                // entry referenced by several change entries ends up with the values of the last
                // one in entrys order.
                applyentrys.forEach(item -> {
                    entrys.forEach(entry -> {
                        // Compares primitive longs: the primary key is cast to Long and unboxed,
                        // and sourceentryid is read with getLong.
                        if (((Long) item.getPkValue()).longValue() == entry.getLong("sourceentryid")) {
                            item.set("e_chgstatus", PayApplyRecChgStatusEnum.CHGED.getValue());
                            if (EmptyUtil.isNotBlank(entry.get("afterrecerbank"))) {
                                item.set("e_chgpayeebank", entry.get("afterrecerbank"));
                            }
                            // Example: a filled bank name with no bank selected sets the name and
                            // clears e_chgpayeebank, so the new name does not sit beside the old
                            // bank reference.
                            if (EmptyUtil.isNoEmpty(entry.get("afterrecerbankname"))) {
                                item.set("e_chgpayeebankname", entry.get("afterrecerbankname"));
                                if (EmptyUtil.isEmpty(entry.get("afterrecerbank"))) {
                                    item.set("e_chgpayeebank", null);
                                }
                            }
                            // The new account number is the trigger; the account id, user account
                            // bank and payee account bank are copied along with it as they stand.
                            if (EmptyUtil.isNotBlank(entry.get("changerecacctbank"))) {
                                item.set("e_chgpayeeaccbanknum", entry.get("changerecacctbank"));
                                item.set("e_chgpayeeaccbankid", entry.get("chgpayeeaccbankid"));
                                item.set("e_chguseraccbank", entry.get("chguseraccbank"));
                                item.set("e_chgpayeeaccbank", entry.get("chgpayeeaccbank"));
                            }
                        }
                    });
                });
                // Payment-info rows are updated only while their pay status equals NOTPAYING; any
                // other row keeps its original payee data.
                DynamicObjectCollection payinfoentry = cas_payapplybill.getDynamicObjectCollection("cas_payinfo");
                payinfoentry.forEach(item -> {
                    entrys.forEach(entry -> {
                        if (item.getLong("entry_applyid") == entry.getLong("sourceentryid") &&
                                (PayStatusEnum.NOTPAYING.getValue()).equals(item.getString("entry_paystatus"))) {
                            // Along with the bank reference, the union number, SWIFT code, routing
                            // number and other code are copied from the selected bank record.
                            if (EmptyUtil.isNotBlank(entry.getDynamicObject("afterrecerbank"))) {
                                item.set("entry_payeebank", entry.get("afterrecerbank"));
                                DynamicObject payeeBank = entry.getDynamicObject("afterrecerbank");
                                item.set("entry_recbanknumber", payeeBank.get("union_number"));
                                item.set("entry_recswiftcode", payeeBank.get("swift_code"));
                                item.set("entry_recroutingnum", payeeBank.get("routingnum"));
                                item.set("entry_recothercode", payeeBank.get("other_code"));
                            }
                            if (EmptyUtil.isNoEmpty(entry.getString("afterrecerbankname"))) {
                                // 填写了开户行名称但未选择开户行时，清空原开户行
                                item.set("entry_payeebankname", entry.get("afterrecerbankname"));
                                if (EmptyUtil.isEmpty(entry.getDynamicObject("afterrecerbank"))) {
                                    item.set("entry_payeebank", null);
                                }
                            }
                            if (StringUtils.isNotBlank(entry.getString("changerecacctbank"))) {
                                item.set("entry_payeeaccbanknum", entry.get("changerecacctbank"));
                                // The institution code and name are derived from the cached
                                // bd_accountbanks record of the new account.
                                DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(entry.get("chgpayeeaccbankid"), "bd_accountbanks");
                                item.set("entry_recinstitutioncode", DcepConverHelper.getInstitUtionCode(acct));
                                item.set("entry_recinstitutionname", DcepConverHelper.getInstitutionName(acct));
                                if (StringUtils.isNotBlank(entry.getString("chgaccountname"))) {
                                    item.set("entry_accountname", entry.getString("chgaccountname"));
                                }
                            }
                            // Runs after the account block, so an explicitly entered institution
                            // code and name override those derived from the account.
                            if (EmptyUtil.isNotBlank(entry.get("afterinstitutioncode"))) {
                                item.set("entry_recinstitutioncode", entry.get("afterinstitutioncode"));
                                item.set("entry_recinstitutionname", entry.get("afterinstitutionname"));
                            }
                        }
                    });
                });
                // PayApplyRecChgDeletedOp reads iscashconfirm on the other change bills of a
                // source, and this flag makes the bill count there as completed rather than
                // pending.
                dynamicObject.set("iscashconfirm", true);
                SaveServiceHelper.update(dynamicObject);
                SaveServiceHelper.update(cas_payapplybill);
            }
        }
    }
}
