/*
 * Static checks on payment bills: whether a bill type is one of the three ordinary payment bill
 * types, and whether a payee is paid into a cash account.
 */
package kd.fi.cas.business.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 付款单收款信息帮助类
 */
public class PayeeInfoHelper {

    /** 普通付款单的单据类型：采购付款、费用付款、其他付款 */
    private static final List<Long> PAYMENT_BILL_TYPES = Arrays.asList(BillTypeConstants.PAYBILL_PUR,
            BillTypeConstants.PAYBILL_EXP, BillTypeConstants.PAYBILL_OTR);

    /**
     * 单据类型是否为普通付款单
     */
    public static boolean isPaymentBill(DynamicObject billType) {
        // A null bill type counts as not a payment bill; otherwise its id must equal one of the
        // three ids in PAYMENT_BILL_TYPES.
        return billType != null && PAYMENT_BILL_TYPES.contains(billType.getLong("id"));
    }

    /**
     * 收款方是否收到现金账户：结算方式为现金，且收款人为公司时该公司须有现金账户
     */
    public static boolean useCashAccount(DynamicObject settleType, long payeeId, String payeeType) {
        if (!BaseDataHelper.isSettleTypeCash(settleType)) {
            return false;
        }
        // Only a company payee with a non-zero id is looked up, and it passes only if a
        // cas_accountcash record has that id as its org.
        if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType) && payeeId != 0L) {
            return QueryServiceHelper.exists("cas_accountcash", new QFilter[]{new QFilter("org", "=", payeeId)});
        }
        // Any other payee type, or a company with id 0, counts as paid in cash once the settlement
        // type is cash.
        return true;
    }
}
