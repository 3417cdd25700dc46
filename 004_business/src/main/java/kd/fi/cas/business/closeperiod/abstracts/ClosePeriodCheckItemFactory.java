/*
 * Maps a check-item code string to the object that performs that close-period check, so plugins
 * can find a check by its code. Five exact codes are recognised, and each one returns the result
 * of that check class's getInstance().
 */
package kd.fi.cas.business.closeperiod.abstracts;

import kd.fi.cas.business.closeperiod.CheckBalanceAdjustNoAudit;
import kd.fi.cas.business.closeperiod.FinishInitPreCheck;
import kd.fi.cas.business.closeperiod.PayTransDetailUnCheck;
import kd.fi.cas.business.closeperiod.RecTransDetailUnCheck;
import kd.fi.cas.business.closeperiod.WithGLPreCheck;

/**
 * @Description 结账检查项工厂类
 */
public class ClosePeriodCheckItemFactory {

    /**
     * @param itemNumber 检查项编号，支持的编码如下：
     *        "3.3-BalanceAdjustNoAuditCheck"：余额调节表相关未审核-CAS检查项。
     *        "1.5-RecTransDetailUnCheck"：资金检查-未审核的收款单。
     *        "1.6-PayTransDetailUnCheck"：资金检查-未审核的付款单
     *        "4.1-CheckWithFinishInitChecker"：资金检查-资金初始化完成校验
     *        "4.2-CheckWithGLChecker":资金检查-科目平衡校验
     * @return abstractClosePeriodCheckItem 检查项实例，编号不支持时返回null
     */
	    @SuppressWarnings("incomplete-switch")
		public static AbstractPreClosePeriodCheck getCheckItem(String itemNumber){
	        // Matching is exact and case-sensitive on the whole string. A null itemNumber throws
	        // NullPointerException here, because a switch on a String calls hashCode before it
	        // compares.
	        switch (itemNumber){
	            case "4.1-CheckWithFinishInitChecker" : return FinishInitPreCheck.getInstance();
	            case "4.2-CheckWithGLChecker" : return WithGLPreCheck.getInstance();
	            case "3.3-BalanceAdjustNoAuditCheck" : return CheckBalanceAdjustNoAudit.getInstance();
	            case "1.5-RecTransDetailUnCheck" : return RecTransDetailUnCheck.getInstance();
	            case "1.6-PayTransDetailUnCheck" : return PayTransDetailUnCheck.getInstance();
	        }
	        // Any unlisted code, including a blank string, reaches this line, so every caller must
	        // test for null.
	        return null;
	    }
}
