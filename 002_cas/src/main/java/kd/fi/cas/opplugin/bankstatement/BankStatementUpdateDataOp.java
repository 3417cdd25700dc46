/*
 * Refreshes bank statement records from the bank transaction details they point to. A validator
 * marks every statement whose source is not "1" or "2". Before the transaction, each statement's
 * bankvouvherno is used as a detail id to query bei_transdetail_cas. For every returned detail,
 * the first matching statement is compared by BankStatementUpgradeHelper.isValueChanged, which
 * fills a map of changed values. The changed statements and the per-detail maps then go to
 * updateBankStatement and are written back with SaveServiceHelper.update.
 */
package kd.fi.cas.opplugin.bankstatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.BankStatementUpgradeHelper;

/**
 * 银行对账单根据银行流水更新数据
 */
public class BankStatementUpdateDataOp extends AbstractOperationServicePlugIn {

    /**
     * These are the columns read from bei_transdetail_cas, joined into the comma-separated select
     * list that QueryServiceHelper.query takes. detailid is needed to match each detail back to
     * its statement.
     */
    private static final String detailFields = String.join(","
            , "creditamount"
            , "debitamount"
            , "transbalance"
            , "oppbank"
            , "oppunit"
            , "oppbanknumber"
            , "description"
            , "bizdate"
            , "detailid"
            , "biztime"
            , "bankdetailno"
            , "biztype"
            , "bankcheckflag"
            , "sortno"
            , "businessbillnum"
            , "bizrefno"
            , "id");

    private final static Log logger=LogFactory.getLog(BankStatementUpdateDataOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        //银行对账单来源，仅支持来源于银企或内部金融的银行对账单
        fieldKeys.add("source");
        //余额
        fieldKeys.add("balanceamt");
        //借方发生额、贷方发生额
        fieldKeys.add("debitamount");
        fieldKeys.add("creditamount");
        //对方户名、对方账号、对方开户行
        fieldKeys.add("oppunit");
        fieldKeys.add("oppaccountnumber");
        fieldKeys.add("oppbank");
        fieldKeys.add("bizdate");

        fieldKeys.add("modifytime");
        fieldKeys.add("modifier");
        //对应银行流水detailid
        fieldKeys.add("bankvouvherno");
        fieldKeys.add("description");
        //是否对账
        fieldKeys.add("ischeck");
        fieldKeys.add("transtime");
        //银企业务类型
        fieldKeys.add("biztype");
        fieldKeys.add("bankdetailno");
        fieldKeys.add("bankcheckflag");
        fieldKeys.add("sortno");
        //结算号、凭证号、交易号
        fieldKeys.add("settlementnumber");
        fieldKeys.add("vouchernumber");
        fieldKeys.add("tradenumber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //银行对账单来源，仅支持来源于银企或内部金融
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Every entity whose source is neither "1" nor "2", including a null source, gets
                // this error message.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bankStatement = dataEntity.getDataEntity();
                    String source = bankStatement.getString("source");
                    //1-银企;2-内部金融
                    if (!"1".equals(source) && !"2".equals(source)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("仅来源银企或内部金融的银行对账单才可以更新数据。", "BankStatementUpgradeOp_0", "fi-cas-opplugin", new Object[0]));

                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bankStatements = e.getDataEntities();
        //根据银行对账单字段bankvouvherno查询银行流水detailid

        Set<String> detailIds = Arrays.stream(bankStatements).map(ele -> ele.getString("bankvouvherno")).collect(Collectors.toSet());
        QFilter qFilter=new QFilter("detailid","in",detailIds);
        DynamicObjectCollection detailList=QueryServiceHelper.query("bei_transdetail_cas",detailFields,qFilter.toArray());
        Map<String, Map<String, Object>> detailInfoMap = new HashMap<>(16);
        List<DynamicObject> updateBankStatements = new ArrayList<>(bankStatements.length);
        // Each detail gets a fresh change map. Only the first statement with that bankvouvherno is
        // compared, so a second statement pointing to the same detail is not added here. The map
        // is stored under the detail id even when no statement matched or nothing changed, which
        // leaves an empty map.
        for (DynamicObject detail : detailList) {
            Map<String, Object> chgValueMap = new HashMap<>(16);
            String detailId = detail.getString("detailid");
            Optional<DynamicObject> optionalDy = Arrays.stream(bankStatements).filter(ele -> detailId.equals(ele.getString("bankvouvherno"))).findFirst();
            if (optionalDy.isPresent()) {
                DynamicObject bankStatement=optionalDy.get();
                if (BankStatementUpgradeHelper.isValueChanged(bankStatement, detail, chgValueMap)) {
                    updateBankStatements.add(bankStatement);
                }
            }
            detailInfoMap.put(detail.getString("detailid"), chgValueMap);
        }
        // Nothing is written when no statement changed. Otherwise the helper applies the maps
        // keyed by detail id, and update then writes the modified records.
        if (updateBankStatements.size() != 0) {
            logger.info("cas_bankstatement field value changed.....");
            DynamicObject[] updateArr = updateBankStatements.toArray(new DynamicObject[0]);
            //更新cas_bankstatement字段
            BankStatementUpgradeHelper.updateBankStatement(updateArr,detailInfoMap);
            //保存更新
            SaveServiceHelper.update(updateArr);
        }
    }
}
