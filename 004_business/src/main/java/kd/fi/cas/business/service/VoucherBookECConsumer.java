/*
 * Consumes eventual-consistency messages asking for vouchers to be booked or deleted in the
 * journal. execute reads action, voucherPks and recordPk from the CommonParam, drops null and
 * duplicate voucher keys, and passes them to dealMessage. dealMessage locks each voucher key under
 * gl_voucher and runs VoucherBookService on only the vouchers it locked. Those locks are released
 * in a finally block. Any exception is logged and rethrown so the caller sees the failure.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.errorcode.JournalErrorCode;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.helper.MutexServiceHelper;

/*凭证登账
 *最终一致性消费端服务
 *
 */
public class VoucherBookECConsumer extends EventualConsistencyService {
    private static final Log logger = LogFactory.getLog(VoucherBookECConsumer.class);

    private static final String OP_VOUCHERBOOKECCONSUMER = "VoucherBookECConsumer";

    public DtxResponse execute(Object arg01, Object arg02) throws Exception {
        try {
            CommonParam vbp = (CommonParam)arg01;
            Map<String, Object> params = vbp.getAll();
            logger.info(String.format(ResManager.loadKDString("凭证登账最终一致性消费端服务已收到消息：%s。", "VoucherBookECConsumer_0", "fi-cas-business", new Object[0]),
                    JSONObject.toJSONString(params)
            ));
            VoucherBookService voucherBookService = new VoucherBookService();
            String action = (String)params.get("action");
            // The voucherPks value must be stored as a Long[]; any other type fails this cast and
            // goes to the catch block.
            Long[] voucherPks = (Long[])params.get("voucherPks");
            voucherPks = dealVoucherPks(voucherPks);
            Object recordPk = params.get("recordPk");

            logger.info(String.format(ResManager.loadKDString("凭证登账最终一致性消费端服务。执行动作：%s。", "VoucherBookECConsumer_1", "fi-cas-business", new Object[0]),
                    action + Arrays.asList(voucherPks)
            ));
            dealMessage(recordPk, voucherPks, voucherBookService, action);
        } catch (Exception e) {
            logger.error("凭证登账最终一致性消费端服务异常：", e);
            throw e;
        }
        return null;
    }
    private void dealMessage(Object recordPk, Long[] voucherPks, VoucherBookService voucherBookService, String action)  throws Exception {
        String recordId = String.valueOf(recordPk);


        logger.info(String.format(ResManager.loadKDString("凭证登账最终一致性消费端服务。消息ID：%s。", "VoucherBookECConsumer_3", "fi-cas-business", new Object[0]),
                recordId
        ));

        List<String> requestIds = new ArrayList<>(voucherPks.length);
        List<String> lockIds = Arrays.stream(voucherPks).map(Object::toString).collect(Collectors.toList());
        // batchRequestWithLostTime reports for each key whether its lock was taken. Only keys
        // mapped to true are processed, and only those are released in the finally block.
        Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequestWithLostTime(lockIds, "gl_voucher", "VoucherBookECConsumer");
        try {
            for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                }
            }
            // If no voucher could be locked, the message fails with a lock error instead of being
            // dropped silently.
            if (requestIds.size() <= 0) {
                throw new KDBizException(new JournalErrorCode().JOURNAL_EC_LOCK_ERROR());
            }
            Long[] sucVouvhers = requestIds.stream().map(Long::parseLong).toArray(Long[]::new);
            voucherBookService.setConsistency(true);
            // An action other than book or delete does nothing, but the locks are still taken and
            // released.
            if ("book".equals(action)) {
                voucherBookService.book(sucVouvhers);
            } else if ("delete".equals(action)) {
                voucherBookService.delete(sucVouvhers);
            }
        } finally {
            MutexServiceHelper.batchRelease(requestIds, "gl_voucher", "VoucherBookECConsumer");
        }
    }
    /**
     * Nulls and duplicates are removed through a set, so order is not kept; for example [3, null,
     * 3, 5] becomes 3 and 5 in set order. A null or empty array is returned unchanged.
     */
    private static Long[] dealVoucherPks(Long[] voucherPks) {
        if (voucherPks != null && voucherPks.length > 0) {
            voucherPks = Arrays.stream(voucherPks).filter((v) -> {
                return v != null;
            }).collect(Collectors.toSet()).toArray(new Long[0]);
        }
        return voucherPks;
    }
}
