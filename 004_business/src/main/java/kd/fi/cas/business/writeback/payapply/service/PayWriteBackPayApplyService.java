/*
 * Checks refund and renote requests against the remaining refundable amount on the linked
 * pay-apply entries, and dispatches write-back to a service. validate acts only for the
 * refundValidate and renoteValidate operations. It fetches all linked pay-apply entries in one
 * lookup, keyed by payment entry id. It then checks each requested entry for sign and size,
 * stopping at the first failure. writeBack asks PayWriteBackApplyServiceFactory for an
 * AbstractPayWriteBackPayApplyService, runs its writeBack and logs the elapsed time.
 */
package kd.fi.cas.business.writeback.payapply.service;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.base.WriteBackParam;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.payapply.factory.PayWriteBackApplyServiceFactory;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.util.EmptyUtil;

public class PayWriteBackPayApplyService {

    private static final Log LOGGER = LogFactory.getLog(PayWriteBackPayApplyService.class);

    /**
     * Double-brace initialization builds an anonymous HashSet subclass holding the two validate
     * codes.
     */
    private static final Set<String> VALIDATE_OPS = new HashSet<String>() {{
        add(WriteBackOperateEnum.REFUNDVALIDATE.getValue());
        add(WriteBackOperateEnum.RENOTEVALIDATE.getValue());
    }};

    public Result validate(RefundRenoteOrCancelParam param) {

        // Any other operation gets a default Result with no checks made.
        if (!VALIDATE_OPS.contains(param.getOperate())) {
            return new Result();
        }

        List<RefundPayBillInfo> refundPayInfos = param.getRefundPayInfos();
        if (CollectionUtils.isEmpty(refundPayInfos)) {
            return new Result();
        }

        Set<Long> payIds = refundPayInfos.stream().map(RefundPayBillInfo::getTargetPk).collect(Collectors.toSet());
        // The bill type comes from the first info only, so one lookup serves every info in the
        // list.
        Map<Long, DynamicObject> payEntryIdAndPayApplyEntryMap = RefundHelper.getPayEntryIdAndPayApplyEntryMap(payIds, refundPayInfos.get(0).getTargetBillType());

        for (RefundPayBillInfo refundPayInfo : refundPayInfos) {

            List<RefundEntryInfo> entryInfos = refundPayInfo.getEntryInfos();
            if (CollectionUtils.isEmpty(entryInfos)) {
                continue;
            }

            for (RefundEntryInfo entryInfo : entryInfos) {
                // Entries with no matching pay-apply entry are skipped, not rejected.
                DynamicObject payApplyEntry = payEntryIdAndPayApplyEntryMap.get(entryInfo.getTargetEntryPk());
                if (EmptyUtil.isNoEmpty(payApplyEntry)) {

                    BigDecimal remainRefundAmount = payApplyEntry.getBigDecimal("entry_remainrfamount");
                    // A missing remaining amount counts as zero, so a refund of 50 against it
                    // passes the sign check but fails the size check.
                    remainRefundAmount = EmptyUtil.isEmpty(remainRefundAmount) ? BigDecimal.ZERO : remainRefundAmount;

                    BigDecimal curRefundAmt = entryInfo.getRefundAmt();

                    // 校验本次退金额与剩余可退金额方向是否一致
                    if ((curRefundAmt.compareTo(BigDecimal.ZERO) > 0 && remainRefundAmount.compareTo(BigDecimal.ZERO) < 0) ||
                            (curRefundAmt.compareTo(BigDecimal.ZERO) < 0 && remainRefundAmount.compareTo(BigDecimal.ZERO) > 0)) {
                        String msg = ResManager.loadKDString("本次退金额需与其对应单据或对应明细行剩余可退金额方向一致，请检查修改。", "PayWriteBackPayApplyService_1", "fi-cas-business", new Object[0]);
                        // Validation stops at the first failing entry with code "1", so later
                        // entries are not checked.
                        return new Result("1", msg);
                    }

                    // 校验付款申请单的剩余可退款金额是否足够
                    if (curRefundAmt.abs().compareTo(remainRefundAmount.abs()) > 0) {
                        String msg = ResManager.loadKDString("业务单据关联的付款申请单中的付款明细“剩余可退金额”小于“本次退款金额”。", "PayWriteBackPayApplyService_2", "fi-cas-business", new Object[0]);
                        return new Result("1", msg);
                    }
                }
            }
        }

        return new Result();
    }

    public void writeBack(WriteBackParam param) {

        LOGGER.info("[PayWriteBackPayApplyService] 反写逻辑开始，反写操作：{}", param.getOperate());

        long start = System.currentTimeMillis();

        AbstractPayWriteBackPayApplyService service = PayWriteBackApplyServiceFactory.getInstance(param);
        // When the factory finds no service for the operation, it returns null; that case is
        // logged and nothing is written back.
        if (service == null) {
            LOGGER.info("[PayWriteBackPayApplyService]无法找到反写操作实例，操作：{}", param.getOperate());
            return;
        }

        service.writeBack();

        LOGGER.info("[PayWriteBackPayApplyService] 反写逻辑结束，耗时：{}ms", System.currentTimeMillis() - start);
    }
}
