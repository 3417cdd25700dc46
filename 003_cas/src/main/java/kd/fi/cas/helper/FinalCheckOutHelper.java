/*
 * Decides, for an org at checkout, whether a balance adjustment bill is needed and whether opening
 * initialization counts as finished, by comparing the checkout's period with the opening period
 * stored in "cas_rec_edc". The switch that allows checkout before initialization comes from the
 * close-period check item when isClosePeriod is true and from system parameter "cs093" otherwise.
 * The class is a stateless singleton reached through getInstance.
 */
package kd.fi.cas.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.ClosePeriodUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 取消结账相关校验处理
 */
public class FinalCheckOutHelper {

    private static Log logger =  LogFactory.getLog(FinalCheckOutHelper.class);
    private FinalCheckOutHelper() {
    }

    /**
     * Holder class: the instance is created when getInstance first touches it, and JVM class
     * initialization makes that thread-safe.
     */
    static class Singleton {
        private static final FinalCheckOutHelper instance = new FinalCheckOutHelper();
    }

    public static FinalCheckOutHelper getInstance() {
        return FinalCheckOutHelper.Singleton.instance;
    }

    public Boolean toCreateBalanceAdjust(DynamicObject finalCheckout,boolean isClosePeriod) {
        DynamicObject currentPeriod = finalCheckout.getDynamicObject("period");
        logger.info("--->>> FinalCheckOutHelper.toCreateBalanceAdjust(),currentPeriod={}",currentPeriod);
        DynamicObject org = finalCheckout.getDynamicObject("org");

        QFilter filter = new QFilter("org", "=", org.getPkValue());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[]{filter});
        // An org without a cas_rec_edc record never needs an adjustment.
        if (EmptyUtil.isEmpty(dynamicObject)) {
            // 没有收付款期初表
            return false;
        }
        DynamicObject recPeriod = dynamicObject.getDynamicObject("recperiod");
        long orgId = org.getLong("id");
        Boolean permitCloseAccount = isClosePeriod ? checkItemIsEffective(orgId) :SystemParameterHelper.getParameterBoolean(orgId, "cs093");
        logger.info("--->>> FinalCheckOutHelper.toCreateBalanceAdjust(),recPeriod={},permitCloseAccount={}",recPeriod,permitCloseAccount);
        // 如果余额调整期间早于收付款期初期间，则不需要处理余额调整单
        if (PeriodHelper.before(currentPeriod, recPeriod)) {
            return false;
        }
        // 允许收付款先期初后结账
        if (!permitCloseAccount) {
            // 如果当前期间晚于期初起始期间，或者相等，则不需要处理余额调整单
            if (PeriodHelper.after(currentPeriod, recPeriod) || PeriodHelper.equal(currentPeriod, recPeriod) ) {
                return false;
            }
        }
        // 允许收付款先结账后期初
        if (permitCloseAccount && PeriodHelper.after(currentPeriod, recPeriod)) {
            return true;
        }
        // 允许收付款先结账后期初，当前期间等于期初期间
        if (permitCloseAccount && PeriodHelper.equal(currentPeriod, recPeriod)) {
            return true;
        }

        return false;
    }

    public boolean checkItemIsEffective(long orgId) {
        List<CheckItemDetail> checkItems = ClosePeriodUtils.getCheckItemList(orgId, null);
        // An empty check item list means the switch is off.
        if(checkItems.isEmpty()){
            return false;
        }
        // A list without this check item counts as not effective.
        CheckItemDetail checkItemDetail = checkItems.stream().filter(v -> "4.1-CheckWithFinishInitChecker".equals(v.getNumber())).findFirst().orElse(null);
        return checkItemDetail != null && checkItemDetail.getIsEffective();
    }

    /**
     * 取消结账时，检查是否已经完成期初
     */
    public Boolean isFinishInit(DynamicObject finalCheckout,boolean isClosePeriod) {
        DynamicObject org = finalCheckout.getDynamicObject("org");
        long orgId = org.getLong("id");
        boolean permitCloseAccount =isClosePeriod?checkItemIsEffective(orgId): SystemParameterHelper.getParameterBoolean(orgId, "cs093");
        // With the switch off, initialization is treated as finished.
        if (!permitCloseAccount) {
            return true;
        }
        QFilter filter = new QFilter("org", "=", org.getPkValue());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[]{filter});
        if (EmptyUtil.isEmpty(dynamicObject)) {
            // With no opening record, initialization is likewise treated as finished.
            return true;
        }
        DynamicObject recPeriod = dynamicObject.getDynamicObject("recperiod");
        // and() adds to the same filter, so the second load matches both the org and the opening
        // period.
        filter.and(new QFilter("initperiod","=",recPeriod.getPkValue()));
        DynamicObject recInitObject = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id, isfinishinit", new QFilter[]{filter});
        if (EmptyUtil.isEmpty(recInitObject)) {
            // A missing cas_rec_init record for that period counts as not finished.
            return false;
        }
        return recInitObject.getBoolean("isfinishinit");
    }
}
