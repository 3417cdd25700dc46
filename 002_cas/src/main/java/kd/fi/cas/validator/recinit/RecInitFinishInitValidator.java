/*
 * Blocks finishing reconciliation initialization when any of four checks fails: it is already
 * finished, the organization has not finished cashier initialization, the organization's current
 * period differs from the initialization period, or a bank account's adjusted balances differ.
 * System status control records for all organizations are loaded once. Then, for each bill, the
 * stored finish flag is reread by id before the checks run. Errors accumulate, so one bill can
 * receive several messages.
 */
package kd.fi.cas.validator.recinit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecInitFinishInitValidator extends AbstractValidator {

    //重复结束初始化判断：不允许重复结束初始化
    @Override
    public void validate() {
        // 取对账初始化数据包的组织
        Set<Long> orgIdList = Arrays.stream(this.dataEntities).filter(c -> c.getDataEntity().getDynamicObject("org") != null)
                .map(c -> c.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // If no bill carries an organization, validation returns at once and none of the checks
        // below run.
        if (EmptyUtil.isEmpty(orgIdList)) {
            return;
        }
        // 按组织查询系统状态控制信息
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIdList);

        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject recInit = dataEntity.getDataEntity();
            DynamicObject org = recInit.getDynamicObject("org");
            boolean isfinishinit = recInit.getBoolean("isfinishinit");
            DynamicObjectCollection entryBankList = recInit.getDynamicObjectCollection("entrybank");
            Long id = recInit.getLong("id");
            if (id != null) {
                // The stored isfinishinit overrides the in-memory value, so a bill already
                // finished in the database is rejected even when the submitted copy says
                // otherwise. If no record is found, the in-memory flag is used.
                DynamicObject casRecInit = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id, isfinishinit",
                        new QFilter[]{new QFilter("id", "=", id)});
                if (EmptyUtil.isNoEmpty(casRecInit)) {
                    isfinishinit = casRecInit.getBoolean("isfinishinit");
                }
            }
            if(isfinishinit){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已结束对账初始化，不允许重复操作。","RecInitFinishInitValidator_0", "fi-cas-opplugin", new Object[0]));
            }
            //结束初始化判断：需要结束初始化时，组织状态必须是已结束出纳初始化
            DynamicObject orgInit = org == null ? null : orgInitMap.get(org.getString("id"));
            DynamicObject currentPeriod = orgInit == null ? null : orgInit.getDynamicObject("currentperiod");
            // A missing status record and a null current period both count as cashier
            // initialization not finished.
            if(orgInit==null||(currentPeriod==null)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("组织未结束出纳初始化，不允许结束对账初始化。","RecInitFinishInitValidator_1", "fi-cas-opplugin", new Object[0]));
            }
            DynamicObject recInitPeriod = recInit.getDynamicObject("initperiod");
            //组织当前期间已变化，请确认对账初始化期间是否正确
            if (currentPeriod != null && !currentPeriod.getPkValue().equals(recInitPeriod.getPkValue())) {
            	this.addErrorMessage(dataEntity, ResManager.loadKDString("组织当前期间已变化，请确认对账初始化期间是否正确，如需继续请先反结账使得当前期间与对账初始化期间相同，或者针对最新当前期间进行对账初始化。", "RecInitFinishInitValidator_2", "fi-cas-opplugin", new Object[0]));
            }
            for (DynamicObject entryBank : entryBankList) {
                // Both balances are rounded to 10 decimals with rounding mode 4
                // (BigDecimal.ROUND_HALF_UP) and compared with compareTo. Scale alone therefore
                // never makes them unequal, and 100.5 against 100.50 is balanced.
                BigDecimal journalSumBalanceAdj = entryBank.getBigDecimal("bank_journalsumbalanceadj").setScale(10, 4);
                BigDecimal statementBalanceAdj = entryBank.getBigDecimal("bank_statementbalanceadj").setScale(10, 4);
                if (journalSumBalanceAdj.compareTo(statementBalanceAdj) != 0) {
                    // Each unbalanced bank account adds its own message, filled with the account's
                    // bank name and currency name.
                    String msg = String.format(ResManager.loadKDString("银行账户“%1$s（%2$s）”的调整后日记账总余额与调整后对账单总余额不平衡，不能结束初始化。", "RecInitFinishInitValidator_3",
                            "fi-cas-opplugin", new Object[0]), entryBank.getDynamicObject("bank_accountbank").getString("name"), entryBank.getDynamicObject("bank_currency").getString("name"));
                    this.addErrorMessage(dataEntity, msg);
                }
            }

        }
    }
}
