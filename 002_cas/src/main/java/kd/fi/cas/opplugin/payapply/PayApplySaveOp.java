/*
 * Save operation for payment application bills: it loads extra fields, registers the save
 * validators, prepares the bills before the transaction and checks their totals at its end.
 * beginOperationTransaction first runs an optional check that stops a payment-detail row from
 * being split once its status has moved on. It then fills payee bank data and fills blank payee
 * names on company-payee rows from the bank account master. endOperationTransaction reloads every
 * saved bill and throws a KDBizException when the application-entry amounts or the non-cancelled
 * payment-info amounts do not add up to the header payee amount, which aborts the save.
 */
package kd.fi.cas.opplugin.payapply;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.AmountPrecisionValidator;
import kd.fi.cas.validator.QuotationEntryOpValidator;
import kd.fi.cas.validator.payapply.PayApplyAmountValidator;
import kd.fi.cas.validator.payapply.PayApplyEntryValidator;
import kd.fi.cas.validator.payapply.PayApplyIsFreezeValidator;
import kd.fi.cas.validator.payapply.PayApplySaveValidator;

public class PayApplySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys added here are loaded onto the data entities the later hooks read: the quotation
        // field of the cas_payinfo entry, plus every property of the cas_payapplyentry entry.
        List<String> fieldKeys = e.getFieldKeys();
        // 关联付款引用
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_quotation"));

        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_payapplybill",
            "cas_payapplyentry"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<String, String> variables = getOption().getVariables();
        // 已排款/已下推付款的付款明细不允许拆分
        if (variables.containsKey("entryPkValue")) {
            String entryPkValue = getOption().getVariableValue("entryPkValue");
            // 分录主键作为参数传入，不拼接到SQL中
            Long entryId = entryPkValue == null ? null : Long.valueOf(entryPkValue.trim());
            Long fid = entryId == null ? null : DB.query(DBRouteConst.cas,
                "select fid from t_cas_payinfoentry where fentryid = ?", new Object[] {entryId},
                new ResultSetHandler<Long>() {

                    @Override
                    public Long handle(ResultSet resultSet) throws Exception {
                        if (resultSet.next()) {
                            return resultSet.getLong("fid");
                        }
                        return null;
                    }
                });
            // A null fid means no t_cas_payinfoentry row has that entry id, so the status check is
            // skipped and the save goes on.
            if (fid != null) {
                // The update works as a conditional write: it touches flastmodifytime only when
                // fpaystatus is 'C', so its affected-row count shows whether the row is still in
                // that status.
                String sql = "update t_cas_payinfoentry set flastmodifytime = ? where fpaystatus = 'C' and fentryid = ?";
                int[] result = DB.executeBatch(DBRouteConst.cas, sql,
                    Collections.singletonList(new Object[] {new Date(), entryId}));
                // Zero affected rows means the row's status is no longer 'C', so the save is
                // rejected. An empty result array is treated the same way.
                if (result.length < 1 || result[0] != 1) {
                    throw new KDBizException(ResManager.loadKDString("所选“付款明细”已完成“排款”或者“下推付款”，不允许拆分。",
                        "PayApplySaveOp_0", "fi-cas-opplugin", new Object[0]));
                }
            }
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // 填充收款人银行信息
        PayApplyHelper.fillPayeeBankData(dataEntities);
        // 当收款人类型为公司，收款人名称为空时，根据收款账号带出收款人名称
        for (DynamicObject info : dataEntities) {
            DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
                String ePayeeName = payApplyEntry.get(rowIndex).getString("e_payeename");
                String ePayeeAccBankNum = payApplyEntry.get(rowIndex).getString("e_payeeaccbanknum");
                if (isCompany(payApplyEntry, rowIndex) && EmptyUtil.isBlank(ePayeeName)
                    && EmptyUtil.isNotBlank(ePayeeAccBankNum)) {
                    QFilter qFilter = new QFilter("bankaccountnumber", "=", ePayeeAccBankNum);
                    DynamicObject acc = BusinessDataServiceHelper.loadSingle("am_accountbank", "id,company",
                        new QFilter[] {qFilter});
                    // With no bank account matching the number, the payee name stays blank and the
                    // next row is checked.
                    if (acc == null) {
                        continue;
                    }
                    // The company name is copied only when the account resolves to exactly one
                    // authority organisation. Zero or several organisations leave the name blank.
                    Set<Long> ids = AccountBankHelper.getUserAuthorityOrgs(acc.getLong("id"));
                    if (ids.size() == 1) {
                        payApplyEntry.get(rowIndex).set("e_payeename", acc.get("company.name"));
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        // Collecting the primary keys into a Set drops duplicates, so each bill is loaded once.
        Set<Object> payAppIdSet =
            Arrays.stream(e.getDataEntities()).map(obj -> obj.getPkValue()).collect(Collectors.toSet());
        // The bills are reloaded with the full cas_payapplybill type, so checkTotals can read both
        // entry collections in full and not only the prepared fields.
        DynamicObject[] casPayapplybills =
            BusinessDataServiceHelper.load(payAppIdSet.toArray(), MetadataServiceHelper.getDataEntityType("cas_payapplybill"));
        // Each bill saved in the batch gets the same total comparison.
        for (DynamicObject casPayapplybill : casPayapplybills) {
            checkTotals(casPayapplybill);
        }
    }

    /**
     * Runs three checks in order and throws on the first failure: the group counts must match, the
     * application-entry total must equal payeeamount, and the payment-info total must equal
     * payeeamount.
     */
    private void checkTotals(DynamicObject casPayapplybill) {
        BigDecimal payeeamount = casPayapplybill.getBigDecimal("payeeamount");

        DynamicObjectCollection payEntry = casPayapplybill.getDynamicObjectCollection("cas_payapplyentry");
        DynamicObjectCollection payInfo = casPayapplybill.getDynamicObjectCollection("cas_payinfo");

        // Groups application-entry amounts by e_splitid. For example, rows (A, 60), (A, 10), (B,
        // 30) give {A=70, B=30}, a map of size 2.
        Map<String, BigDecimal> payEntryMap = payEntry.stream().collect(Collectors.groupingBy(
            item -> item.getString("e_splitid"),
            Collectors.mapping(item -> item.getBigDecimal("e_payeeamount"), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

        // Payment-info rows whose status equals the CLANCEL value are left out before grouping by
        // entry_applyid, so cancelled rows count toward neither the group count nor the total.
        Map<String, BigDecimal> payInfoMap =
            payInfo.stream().filter(item -> {
                if (PayStatusEnum.CLANCEL.getValue().equals(item.getString("entry_paystatus"))) {
                    return false;
                }
                return true;
            }).collect(Collectors.groupingBy(item -> item.getString("entry_applyid"),
                Collectors.mapping(item -> item.getBigDecimal("entry_payeeamount"), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

        // The number of distinct split ids must equal the number of distinct apply ids among
        // non-cancelled rows. Two split groups against three apply groups fail here even when the
        // sums agree.
        if (payEntryMap.size() != payInfoMap.size()) {
            throw new KDBizException(ResManager.loadKDString("付款明细收款金额合计必须等于收款总额。", "PayApplySaveOp_1", "fi-cas-opplugin", new Object[0]));
        }
        // Summing the group sums gives the plain total of every e_payeeamount; for {A=70, B=30}
        // that is 100.
        BigDecimal e_payeeamount = payEntryMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);

        // compareTo ignores scale, so a header of 100.00 matches entries that sum to 100.
        if (payeeamount.compareTo(e_payeeamount) != 0) {
            throw new KDBizException(ResManager.loadKDString("申请明细收款金额合计必须等于收款总额。", "PayApplySaveOp_2", "fi-cas-opplugin", new Object[0]));
        }


        BigDecimal entry_payeeamount = payInfoMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        if (payeeamount.compareTo(entry_payeeamount) != 0) {
            throw new KDBizException(ResManager.loadKDString("付款明细收款金额合计必须等于收款总额。", "PayApplySaveOp_1", "fi-cas-opplugin", new Object[0]));
        }


    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new PayApplySaveValidator());
        e.getValidators().add(new PayApplyAmountValidator());
        e.getValidators().add(new QuotationEntryOpValidator());
        e.getValidators().add(new PayApplyEntryValidator());
        e.getValidators().add(new PayApplyIsFreezeValidator());
        // AmountPrecisionValidator gets a map from field key to the message shown when that field
        // exceeds its maximum. Only payeeamount is checked.
        e.getValidators()
            .add(new AmountPrecisionValidator(getCheckFields(), null));
    }

    /**
     * Uses double-brace initialisation: an anonymous HashMap subclass that is filled in its
     * instance initialiser.
     */
    private HashMap<String, String> getCheckFields() {
        return new HashMap<String, String>() {
            {
                // 收款金额
                put("payeeamount", ResManager.loadKDString("收款金额超过最大值。", "PayApplySaveOp_4", "fi-cas-opplugin", new Object[0]));
            }
        };
    }

    /**
     * A payee type of null, or any value other than the COMPANY enum value, returns false, so that
     * row is not filled.
     */
    private boolean isCompany(DynamicObjectCollection payApplyEntry, int rowIndex) {
        Object payeeType = payApplyEntry.get(rowIndex).get("e_payeetype");
        // 判断收款人类型是否为公司
        return AsstActTypeEnum.COMPANY.getValue().equals(payeeType);
    }
}
