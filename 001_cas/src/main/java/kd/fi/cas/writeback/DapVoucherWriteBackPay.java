/*
 * Handles voucher write-back for payment bills. The base class first updates the voucher flag, and
 * then the same operation, entity number and bill-to-voucher map go to DapVoucherWriteBackErUtil;
 * validation is handed to that utility entirely.
 */
package kd.fi.cas.writeback;

import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 核算平台对接出纳系统，抽象核算平台向出纳系统生单反写-付款
 **/
public class DapVoucherWriteBackPay extends AbstractDapVoucherWriteBack {
    private static Log logger = LogFactory.getLog(DapVoucherWriteBackPay.class);
    @Override
    @SdkDeprecated
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // 反写生成凭证字段
        logger.info("生成凭证反写付款单");

        // The base flag update runs before the utility's own write-back, so the flag is already
        // written when the utility runs.
        super.writeBack(operation, billEntityNumber, billToVch);
        DapVoucherWriteBackErUtil.writeBack(operation,billEntityNumber,billToVch);
    }

    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        logger.info("DapVoucherWriteBackPay.validate...");
        return DapVoucherWriteBackErUtil.validate(operation,billEntityNumber,billToVch);
    }
}
