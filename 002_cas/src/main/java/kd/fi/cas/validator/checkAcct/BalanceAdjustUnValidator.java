/*
 * Guards the reverse operations on balance adjustment bills: unaudit, unsubmit, and any other
 * operation key, whose message speaks of deletion. It first gathers the bill ids and organization
 * ids of the whole batch, then loads each organization's cash initialization record in one call.
 * Each bill then gets two fatal checks. The first rejects a bill whose period lies before the
 * organization's current period. The second rejects a bill when another bill for the same
 * organization, bank account and currency has a business date on or after this bill's date.
 */
package kd.fi.cas.validator.checkAcct;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

/**
 * @Description 余额调节表反审批/撤销/删除的校验规则
 */
public class BalanceAdjustUnValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // The period is added to the loaded properties because validate compares it with the
        // organization's current period.
        final Set<String> selector = super.preparePropertys();
        selector.add("period");
        return selector;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        // These ids are excluded from the later existence query, so bills handled in the same
        // batch never block one another.
        List<Object> ids = new ArrayList<>(datas.length);
        // A set keeps one entry per organization even when many bills share it, so the batch
        // lookup below sees each organization once.
        Set<Long> orgIds = new HashSet<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            final DynamicObject info = data.getDataEntity();
            ids.add(info.getPkValue());
            DynamicObject org = info.getDynamicObject("org");
            orgIds.add(org.getLong("id"));
        }

        // This is one batch lookup keyed by organization id, so the loop below does a map read per
        // bill instead of a query.
        Map<Long, DynamicObject> orgInit = InitCashHelper.getCashInitByOrgs(orgIds);
        for (ExtendedDataEntity data : datas) {
            final DynamicObject info = data.getDataEntity();
            DynamicObject bankAccount = info.getDynamicObject("bankaccount");
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject currency = info.getDynamicObject("currency");
            java.util.Date bizDate = info.getDate("bizdate");
            Long orgId = org.getLong("id");

            DynamicObject period = info.getDynamicObject("period");// 选取的会计期间
            DynamicObject cashInit = orgInit.get(orgId);// 组织的出纳初始化信息，用于获取当前期间
            DynamicObject currentPeriod = cashInit.getDynamicObject("currentperiod");

            // 所选期间早于当前期间（已结账）时不允许逆向操作
            if (PeriodHelper.before(period, currentPeriod)) {
                addMessage(data, String.format(
                        ResManager.loadKDString("%1$s组织%2$s已结账，不允许逆向操作，请先反结账。",
                                "BalanceAdjustUnauditValidator_3", "fi-cas-opplugin"),
                        org.getString("name"), period.getString("name")), ErrorLevel.FatalError);
            }

          // 该日期之后存在其他余额调节表时不允许操作
            QFilter filter = new QFilter("org", "=", org.getPkValue()).and("bankaccount", "=", bankAccount.getPkValue())
                                            .and("currency", "=", currency.getPkValue())
                                            .and("bizdate", ">=", DateUtils.getDataFormat(bizDate, true))
                                            .and("period", "!=", 0).and("id", "not in", ids);
            // The query matches bills of the same organization, bank account and currency dated on
            // or after this bill's date. It skips rows whose period is 0 and every bill in the
            // current batch.
            Boolean isExistsBalance = QueryServiceHelper.exists("cas_balanceadjust", filter.toArray());
            // The date is printed as year-month-day and fills both placeholders of whichever
            // message is chosen.
            String dateStr = DateUtils.formatString(bizDate, "yyyy-MM-dd");
            if (isExistsBalance) {
                String operateKey = this.getOperateKey();
                // The operation key picks the wording. "unaudit" and "unsubmit" have their own
                // texts, and every other key, delete included, falls through to the deletion text.
                if ("unaudit".equals(operateKey)) {
                    this.addMessage(data, String.format(ResManager.loadKDString("反审批失败。%1$s之后存在余额调节表，当前操作可能会影响余额调节表数据，请将%2$s之后的余额调节表删除后再进行操作。",
                                                    "BalanceAdjustUnauditValidator_0", "fi-cas-opplugin"), dateStr,
                                                    dateStr), ErrorLevel.FatalError);
                } else if ("unsubmit".equals(operateKey)) {
                    this.addMessage(data, String.format(ResManager.loadKDString("撤销失败。%1$s之后存在余额调节表，当前操作可能会影响余额调节表数据，请将%2$s之后的余额调节表置删除后再进行操作。",
                                                    "BalanceAdjustUnauditValidator_1", "fi-cas-opplugin"), dateStr,
                                                    dateStr), ErrorLevel.FatalError);
                } else {
                    this.addMessage(data, String.format(ResManager.loadKDString("删除失败。%1$s之后存在余额调节表，当前操作可能会影响余额调节表数据，请将%2$s之后的余额调节表置删除后再进行操作。",
                                                    "BalanceAdjustUnauditValidator_2", "fi-cas-opplugin"), dateStr,
                                                    dateStr), ErrorLevel.FatalError);
                }
            }
        }
    }

}
