/*
 * Checks each entity whose initial balance is being reset against the organization's cashier init
 * record and bank reconciliation setup. The reset period must not be the cashier start period and
 * must equal the current period. The reset is also refused when the period is at or after the
 * reconciliation period on the org's cas_rec_edc record and a finished cas_rec_init record exists
 * for it. Every failed check adds its own error message, so one entity can collect several.
 */
package kd.fi.cas.business.init;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * description: 重置初始余额识别处理
 *
 **/
public class CasResetInitBalanceValidator extends AbstractValidator {

    /**
     * Adds resetinitbalperiod to the fields loaded for validation, because validate reads it from
     * each entity.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = super.preparePropertys();
        selector.add("resetinitbalperiod");
        return selector;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            //获取资金组织
            DynamicObject org = (DynamicObject) dataEntity.getValue("org");
            // Both the current period and the start period compared below come from this one
            // cashier init record for the entity's org.
            DynamicObject cashMgtInit = PeriodHelper.getCashMgtInit(org.getPkValue());
            //获取当前期间
            DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");
            DynamicObject startPeriod = cashMgtInit.getDynamicObject("startperiod");
            //获取重置初始余额的期间
            DynamicObject resetPeriod = (DynamicObject) dataEntity.getValue("resetinitbalperiod");
            // The two period checks are independent. When reset, start and current periods are all
            // the same period, only the start-period message is added. When reset equals start but
            // current has moved on, both messages are added.
            if (PeriodHelper.equal(resetPeriod, startPeriod)) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("当前重置期间为出纳启用期间。如需修改初始余额，请前往出纳初始化菜单进行反初始化修改。",
                        "CasResetInitBalanceValidator_3", "fi-cas-business", new Object[0]));
            }
            if (!PeriodHelper.equal(resetPeriod, currentPeriod)) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString(
                        "资金组织当前期间已发生变化，请确认重置期间是否正确。若需继续操作，请先反结账，使当前期间与重置期间一致。或者，可针对最新当前期间进行初始余额重置。",
                        "CasResetInitBalanceValidator_0", "fi-cas-business", new Object[0]));
            }
            //判断重置期间是否已启用银企对账，并已结束对账初始化。若为已启用，且已结束对账初始化，则校验不通过。
            QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
            // At most one reconciliation setup row is loaded per org. validateInfo returns without
            // a check when none exists.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc",
                "id, recperiod, startperiod", new QFilter[] {filterRecEdc});
            this.validateInfo(dataEntity, dynamicObject, resetPeriod, org);
        }
    }

    /**
     * Looks for finished reconciliation initialization only when reset lies at or after recperiod.
     * With recperiod in month 3, a reset in month 4 or 3 runs the query, and a reset in month 2
     * passes without it.
     */
    private void validateInfo(ExtendedDataEntity dataEntity, DynamicObject dynamicObject,
        DynamicObject resetPeriod, DynamicObject org) {
        if (EmptyUtil.isEmpty(dynamicObject)) {
            return;
        }
        DynamicObject recPeriod = dynamicObject.getDynamicObject("recperiod");
        if (PeriodHelper.after(resetPeriod, recPeriod) || PeriodHelper.equal(resetPeriod, recPeriod)) {
            // Matches finished init records for this org whose initperiod is exactly the reset
            // period.
            QFilter qFilterRec =
                new QFilter("org", "=", org.getPkValue())
                    .and(new QFilter("initperiod", "=", resetPeriod.getPkValue()))
                    .and(new QFilter("isfinishinit", "=", true));
            DynamicObjectCollection recInitDynamic =
                QueryServiceHelper.query("cas_rec_init", "id", new QFilter[] {qFilterRec}, null);
            // A single matching row is enough to reject the reset.
            if (EmptyUtil.isNoEmpty(recInitDynamic)) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("重置期间已启用银企对账，并已结束对账初始化。若需继续，请删除对账初始化记录。",
                        "CasResetInitBalanceValidator_2", "fi-cas-business", new Object[0]));
            }
        }
    }
}
