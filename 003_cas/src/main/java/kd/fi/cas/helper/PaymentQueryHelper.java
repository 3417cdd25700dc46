/*
 * Decides whether the payment account must be checked: a missing org or settlement type means yes,
 * a virtual settlement type defers to the org's cs128 parameter, and any other type means yes.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单查询参数获取公共类
 */
public class PaymentQueryHelper {
    /**
     * 虚拟结算方式时按系统参数判断是否校验付款账户
     *
     * @param org       组织
     * @param settleType 结算方式
     * @return
     */
    public static boolean isCheckOurAccBySysParam(DynamicObject org, DynamicObject settleType ){

        if(EmptyUtil.isAnyoneEmpty(org,settleType)){
            return true;
        }


        boolean isVirtual = BaseDataHelper.isSettleTypeVirtual(settleType);
        if(isVirtual){

            return SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs128");
        }

        return true;
    }


}
