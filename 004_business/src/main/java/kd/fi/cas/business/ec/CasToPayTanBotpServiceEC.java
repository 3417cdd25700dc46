/*
 * Distributed-transaction step that pushes payment bills down to the payment transaction ledger.
 * doExecute reads a DynamicObject array under "bills" from the CommonParam and passes it to the
 * tmc/ifm CasToPayTanBotpService save method. If that service returns a non-empty error map, or
 * anything else throws, the step fails with a KDBizException that carries the request's trace ID.
 * Otherwise it returns a response with success set to true.
 */
package kd.fi.cas.business.ec;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 付款单下推付款交易台账的分布式事务服务
 */
public class CasToPayTanBotpServiceEC extends BaseECService {

    private static final Log log = LogFactory.getLog(CasToPayTanBotpServiceEC.class);

    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        log.info("CasToPayTanBotpServiceEC.doExecute.begin：");
        CommonDtxResponse result = new CommonDtxResponse();
        try {
            CommonParam paramMap = (CommonParam) param;
            DynamicObject[] payTanBills = (DynamicObject[]) paramMap.get("bills");
            // A null or empty bill array skips the remote call but still reports success.
            if (null != payTanBills && payTanBills.length > 0) {
                //调用付款单下推付款交易台账
                Map<Object, String> errMsgs = (Map) DispatchServiceHelper.invokeBizService("tmc",
                        "ifm",
                        "CasToPayTanBotpService",
                        "save",
                        new Object[]{payTanBills});
                // A null map fails in logErrMsg and ends in the same generic exception as any
                // other error.
                logErrMsg(errMsgs);

            }
            log.info("CasToPayTanBotpServiceEC.doExecute.end.");
            result.put("success", true);
            return result;
        } catch (Exception ex) {
            log.error("CasToPayTanBotpServiceEC.doExecute.error:", ex);
            // The specific error, including one raised by logErrMsg, is replaced by this localized
            // message with the trace ID. The original is only in the log written just above.
            throw new KDBizException(String.format(ResManager.loadKDString("付款单提交内部结算发生异常，请联系管理员查看日志“traceId:%1$s”。", "CasToPayTanBotpServiceEC_1", "fi-cas-business"), RequestContext.get().getTraceId()));
        }
    }

    private void logErrMsg(Map<Object, String> errMsgs) {
        if (!errMsgs.isEmpty()) {
            StringBuilder errMsgBuilder = new StringBuilder();
            // Key and value are joined with no separator, so {1001: "no account"} becomes "1001no
            // account".
            errMsgs.forEach((key, value) -> errMsgBuilder.append(key).append(value));
            log.error("CasToPayTanBotpServiceEC.doExecute.logErrMsg：{}", errMsgBuilder.toString());
            // The exception is thrown inside doExecute's try, so it is caught there and rewrapped.
            throw new KDBizException(errMsgBuilder.toString());
        }
    }


}
