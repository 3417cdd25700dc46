/*
 * Checks whether an organization still has unprocessed bank transaction details in one accounting
 * period and returns the outcome as a CheckResult. The period's begin and end dates bound a query
 * on bei_transdetail_cas, and the pay or receipt side picks which amount field must be positive.
 * When such rows exist, the result fails and carries a serialized filter and a form id so the
 * matching transactions can be opened for viewing.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

public class TransDetailUnCheckHelper {

    public static CheckResult checkTransDetail(long orgId, long periodId, boolean isPay) {
        // Relies on the period id existing, because periodObj is used without a null check.
        DynamicObject periodObj = QueryServiceHelper.queryOne("bd_period",
                "id, begindate, enddate", new QFilter("id", QCP.equals, periodId).toArray());
        Date beginDate = periodObj.getDate("begindate");
        Date endDate = periodObj.getDate("enddate");
        // The payment side looks for debit amounts and opens bei_intelpay; the receipt side looks
        // for credit amounts and opens bei_intelrec.
        String amountField = isPay ? "debitamount" : "creditamount";
        String transForm = isPay ? "bei_intelpay" : "bei_intelrec";
        QFilter[] filters = new QFilter[]{
                new QFilter("company", QCP.equals, orgId),
                new QFilter(amountField, QCP.large_than, BigDecimal.ZERO),
                new QFilter("bizdate", QCP.large_equals, beginDate),
                new QFilter("bizdate", QCP.less_equals, endDate),
                // 单据状态
                new QFilter("receredtype", QCP.not_in, new String[]{ReceredtypeEnum.ACCOUNTED.getValue(), ReceredtypeEnum.NOCONFIRM.getValue()}),
        };

        //校验流水是否在当前期间是否存在
        boolean isCheck = !QueryServiceHelper.exists("bei_transdetail_cas", filters);

        CheckResult checkResult = new CheckResult();
        checkResult.setIsSuccess(isCheck);
        if (!isCheck) {
            // 添加在线查询过滤条件
            QFilter filter = new QFilter("company", QCP.equals, orgId)
                    .and("bizdate", QCP.large_equals, beginDate)
                    .and("bizdate", QCP.less_equals, endDate);
            checkResult.setOnlineQueryParams(filter.toSerializedString());
            checkResult.setOnlineViewId(transForm);
        }
        return checkResult;

    }
}
