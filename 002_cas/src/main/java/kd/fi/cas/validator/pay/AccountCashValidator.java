/*
 * Checks that the cash accounts on payment or receipt bills belong to the bill's org, are not
 * closed and are not disabled. Subclasses supply the field that holds the bill's own cash account
 * through getAccCashProp. validate gathers every referenced account id from the batch and loads
 * those accounts in one cached query. It then checks each bill's account, and for cash-out payment
 * bills also the payee account. Each failed check adds its own error, labelled as a pay or receive
 * account by getName.
 */
package kd.fi.cas.validator.pay;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Descriptio 付款、收款单校验 现金账户不能被禁用和销户
 */
public abstract class AccountCashValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The entity type is taken from the first entity and applied to the whole batch, so the
        // batch must not be empty and its bills are treated as one type.
        String name = dataEntities[0].getDataEntity().getDataEntityType().getName();
        String cashProp = getAccCashProp() + ".id";
        // Collects the distinct non-empty account ids so they can be loaded together, instead of
        // loading each bill's account on its own.
        Set<Long> cashIds = Arrays.stream(dataEntities).parallel()
                .filter(e -> EmptyUtil.isNoEmpty(e.getDataEntity().getLong(cashProp)))
                .map(e -> e.getDataEntity().getLong(cashProp)).collect(Collectors.toSet());

        //如果为付款单，同时加载收款账号现金账户。
        if("cas_paybill".equals(name)){
            // Payee cash accounts of payment bills join the same load, because cash-out bills are
            // checked on both sides.
            Set<Long> recCashIds = Arrays.stream(dataEntities).parallel()
                    .filter(e -> EmptyUtil.isNoEmpty(e.getDataEntity().getLong("payeeacctcash")))
                    .map(e -> e.getDataEntity().getLong("payeeacctcash")).collect(Collectors.toSet());
            if(!recCashIds.isEmpty()){
                cashIds.addAll(recCashIds);
            }
        }

        if (!cashIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", cashIds);
            // The returned map is keyed by account id. A bill whose id is not found is skipped in
            // showErrorMessage without an error.
            Map<Object, DynamicObject> cashMap = BusinessDataServiceHelper
                    .loadFromCache("cas_accountcash", "id,closestatus,enable,org", qFilter.toArray());


            for (ExtendedDataEntity data : dataEntities) {
                DynamicObject info = data.getDataEntity();
                showErrorMessage(data, info, cashProp, cashMap, "normal");

                //如果为付款单，且业务类型为取现时，需要校验收款账号现金账户。
                if("cas_paybill".equals(name)
                        && PayBusinessTypeEnum.CASHOUT.getValue().equals(info.getString("businesstype"))){
                    showErrorMessage(data, info, "payeeacctcash", cashMap, "rec");
                }
            }
        }
    }

    /**
     * Runs three independent checks, so one account can add up to three errors. The bill's org
     * primary key must equal the account's org primary key, closestatus "1" means closed, and
     * enable "0" means disabled.
     */
    private void showErrorMessage(ExtendedDataEntity data, DynamicObject info,  String cashProp, Map<Object, DynamicObject> cashMap, String type) {
        Long cashId = info.getLong(cashProp);
        if (EmptyUtil.isNoEmpty(cashId) && cashMap.containsKey(cashId)) {
            DynamicObject caseInfo = cashMap.get(cashId);
            DynamicObject org = info.getDynamicObject("org");
            if (!org.getPkValue().equals(caseInfo.getDynamicObject("org").getPkValue())) {
                this.addErrorMessage(data, showOrgErrorMessage(type));
            }
            if ("1".equals(caseInfo.getString("closestatus"))) {
                this.addErrorMessage(data, showCloseStatusErrorMessage(type));
            }
            if ("0".equals(caseInfo.getString("enable"))) {
                this.addErrorMessage(data, showEnableErrorMessage(type));
            }
        }
    }

    /**
     * Returns the bill field that holds the cash account to check. ".id" is appended to it when
     * reading the id.
     */
    protected abstract String getAccCashProp();

    protected String showOrgErrorMessage(String type){
        // The same pay or receive label fills both placeholders.
        return ResManager.loadKDString("%1$s账号“现金账号”不属于%2$s组织“组织名称”，请修改。",
                "AccountCashValidator_2", "fi-cas-opplugin",new Object[]{getName(type), getName(type)});
    }

    protected  String showCloseStatusErrorMessage(String type){
        return ResManager.loadKDString("%s账号“现金账号”已销户，请修改。",
                "AccountCashValidator_3", "fi-cas-opplugin",new Object[]{getName(type)});
    }

    protected String showEnableErrorMessage(String type){
        return ResManager.loadKDString("%s账号“现金账号”已禁用，请修改。",
                "AccountCashValidator_4", "fi-cas-opplugin",new Object[]{getName(type)});
    }

    /**
     * Returns the receive label for type "rec" and the pay label for any other type, so "normal"
     * is labelled as pay.
     */
    protected String getName(String type){
        String name = ResManager.loadKDString("付款",
                "AccountCashValidator_0", "fi-cas-opplugin",new Object[0]);
        if("rec".equals(type)){
            name = ResManager.loadKDString("收款",
                    "AccountCashValidator_1", "fi-cas-opplugin",new Object[0]);
        }
        return name;
    }
}
