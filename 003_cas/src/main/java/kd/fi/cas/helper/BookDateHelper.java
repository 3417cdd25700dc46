/*
 * Fills in booking dates on bills ("bookdate" on the header, "e_bookdate" on entries) so that they
 * do not fall before the begin date of the org's current cash period. getBookDate holds that rule,
 * and the other methods feed it. resetBookDate handles a batch of loaded bills. setBookDate and
 * setMiniDate work on an open form and also set the date pickers' minimum. The payBookDate
 * variants write the adjusted date back to pay and receive bills. Cash init records come from
 * InitCashHelper, looked up per call or passed in by the caller as a map keyed by org id.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;

/**
 * 入账日期帮助类
 */
public class BookDateHelper {

    private BookDateHelper() {
    }

    /**
     * 入账日期为空时，按业务日期与现金初始化当前期间补全入账日期
     *
     * @param infos
     */
    public static void resetBookDate(DynamicObject[] infos) {
        // Collects the distinct org ids first so that cash init records load in one batch call,
        // not once per bill.
        Set<Long> orgIds = Arrays.stream(infos).map(o -> o.getDynamicObject("org"))
                .filter(org -> !CasHelper.isEmpty(org)).map(org -> org.getLong("id"))
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(orgIds);
        for (DynamicObject info : infos) {
            DynamicObject org = info.getDynamicObject("org");
            // A bill without an org looks up key 0. When no record is found, getBookDate returns
            // the business date unchanged.
            long orgId = CasHelper.isEmpty(org) ? 0 : org.getLong("id");
            Date bookDate = info.getDate("bookdate");
            // Only empty booking dates are filled. A date already set is kept, even if it lies
            // before the period start.
            if (bookDate == null) {
                Date bizDate = info.getDate("bizdate");
                DynamicObject initCash = initCashes.get(orgId);
                info.set("bookdate", BookDateHelper.getBookDate(initCash, bizDate));
            }
        }
    }

    public static void setBookDate(Long orgId, IDataModel dataModel, IFormView formView) {
        setBookDate(orgId, dataModel, formView, false);
    }

    public static void setBookDate(Long orgId, IDataModel dataModel, IFormView formView, boolean isAgent) {
        Date bizDate = (Date) dataModel.getValue("bizdate");
        // The picker minimum is set before the value, and it is set even when the business date is
        // empty.
        DynamicObject cashInit = setMiniDate(orgId,formView, isAgent);
        // An empty business date clears the booking date rather than leaving an old value in
        // place.
        Date bookDate = bizDate == null ? null : BookDateHelper.getBookDate(cashInit, bizDate);
        dataModel.setValue("bookdate", bookDate);
    }

    public static DynamicObject setMiniDate(Long orgId,IFormView formView, boolean isAgent) {
        // Without an org, no minimum is set and no record is returned, so setBookDate then keeps
        // the business date.
        if (orgId == null) {
            return null;
        }
        DynamicObject cashInit = InitCashHelper.getCashInitByOrg(orgId);
        if (cashInit != null) {
            DynamicObject currentPeriod = cashInit.getDynamicObject("currentperiod");
            if (currentPeriod != null) {
                Date currentPeriodDate = currentPeriod.getDate("begindate");
                DateEdit dateEdit = formView.getControl("bookdate");
                dateEdit.setMinDate(currentPeriodDate);
                if (isAgent) {
                    DateEdit eDateEdit = formView.getControl("e_bookdate");
                    eDateEdit.setMinDate(currentPeriodDate);
                }
            }
        }
        // Returned even when it has no current period, so setBookDate can reuse it without a
        // second lookup.
        return cashInit;
    }

    /**
     * 支付单，回写时筛选入账日期
     *
     * @param syncBookDate
     * @param initCashes
     * @param bill
     * @param date
     * @param orgParamMap
     */
    public static void payBookDate(Map<String, Object> syncBookDate,Map<Long, DynamicObject> initCashes,
            DynamicObject bill, Date date,Map<String, Object> orgParamMap) {
        if (date == null) {
            return;
        }
        DynamicObject org = bill.getDynamicObject("org");
        long orgId = CasHelper.isEmpty(org) ? 0 : org.getLong("id");
        // Both maps are keyed by the org id as a string, so a bill with no org looks up "0".
        Object isSyncBookDate = syncBookDate.get(String.valueOf(orgId));
        // 账务一致性，true 按业务一致性处理（支持修改、同步入账日期），false 按组织一致性处理（不显示、同步入账日期）
        boolean isBillBookJournal = !"1".equals(orgParamMap.get(String.valueOf(orgId)));
        // The date is replaced only when the org enables date sync and is not on org consistency
        // ("1"). An org missing from orgParamMap counts as business consistency.
        if (SystemParameterHelper.getBoolean(isSyncBookDate) && isBillBookJournal) {
            DynamicObject cashInit = initCashes.get(orgId);
            bill.set("bookdate", BookDateHelper.getBookDate(cashInit, date));
        }
    }

    /**
     * 还款单分录上的入账日期
     *
     * @param cashInit
     * @param bill
     * @param date
     * @param orgParamMap
     * @param orgId
     */
    public static void payBookDateForEntry(DynamicObject cashInit, DynamicObject bill, Date date,Map<String, Object> orgParamMap,long orgId) {
        if (date == null) {
            return;
        }
        // 账务一致性，true 按业务一致性处理（支持修改、同步入账日期），false 按组织一致性处理（不显示、同步入账日期）
        boolean isBillBookJournal = !"1".equals(orgParamMap.get(String.valueOf(orgId)));
        // Unlike the header variant, no sync flag is checked here. Only org consistency "1" skips
        // writing the entry date.
        if (!isBillBookJournal) {
            return;
        }
        bill.set("e_bookdate", BookDateHelper.getBookDate(cashInit, date));
    }

    /**
     * 收款单，回写时筛选入账日期
     *
     * @param cashInit
     * @param bill
     * @param date
     */
    public static void payBookDate(DynamicObject cashInit, DynamicObject bill, Date date) {
        if (date == null) {
            return;
        }
        // No parameter check is made, so the adjusted date is always written when a date is given.
        bill.set("bookdate", BookDateHelper.getBookDate(cashInit, date));
    }

    /**
     * 入账日期 = 短日期 大于或等于 当前启用期间的开始日期 取短日期；否则，取当前启用期间的开始日期
     *
     * @param cashInit 现金参数
     * @param date     短日期
     * @return
     */
    public static Date getBookDate(DynamicObject cashInit, Date date) {
        if (cashInit == null) {
            return date;
        }
        DynamicObject currentPeriod = cashInit.getDynamicObject("currentperiod");
        if (currentPeriod == null) {
            return date;
        }
        Date currentPeriodDate = currentPeriod.getDate("begindate");
        // Example: a date three days before the period begin date returns the begin date, while a
        // date on or after it comes back unchanged. Once a current period is found, date must not
        // be null.
        if (date.getTime() >= currentPeriodDate.getTime()) {
            return date;
        }
        return currentPeriodDate;
    }

}
