/*
 * Runs the bank work calendar check for one business bill and returns the outcome as a string that
 * starts with the control strategy. The bill's entity metadata is looked up by its entity name to
 * build a BankWorkCalendarManager. The bill is then validated as a one-element array, and the
 * first confirm entry sets the strategy and the message.
 */
package kd.fi.cas.mservice.bankworkcal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.bizrule.bankworkcal.BankWorkCalendarManager;
import kd.fi.cas.entity.BankWorkCalCtrlResult;
import kd.fi.cas.entity.BillValidateResult;
import kd.fi.cas.util.EmptyUtil;

/**
 * 供其他单据巡检调用银行工作日历时发布的服务
 **/
public class BankWorkCalCheckService {
    /**
     * 调用前各业务单据需要将本次调整的信息填充完整，否则会误提示
     * @param businessBill 业务单据，支持单据体单据；
     *                            单据体单据调用时需注意业务单据所属组织、币种、支付方式、收款户、业务日期等有没有缺失
     * @return 控制策略与结果（严格控制时为提示信息，否则为校验结果JSON），以##拼接；单据为空时返回null
     */
    public static String check(DynamicObject businessBill) {

        if (EmptyUtil.isEmpty(businessBill)) return null;

        // 初始化银行工作日历管理器
        BankWorkCalendarManager mgr = new BankWorkCalendarManager(MetadataServiceHelper.getDataEntityType(businessBill.getDataEntityType().getName()));
        // CAS巡检
        BankWorkCalCtrlResult bankWorkCalCtrlResult = mgr.validate(new DynamicObject[]{businessBill});
        // 结果提示
        BillValidateResult billValidateResult = bankWorkCalCtrlResult.getWorkTimeConfirmEntries().get(0);
        String result;
        // Under the "strict" strategy only the tip message is kept; any other strategy returns the
        // whole control result as JSON. For example, the result is "strict##<tip>" in one case and
        // "<strategy>##{...}" in the other.
        if(StringUtils.equals(billValidateResult.getCtrlStrategy(), "strict")) {
            result = billValidateResult.getTipMsg();
        } else {
            result = SerializationUtils.toJsonString(bankWorkCalCtrlResult);
        }
        return String.join("##",
            billValidateResult.getCtrlStrategy(),
            result);
    }
}
