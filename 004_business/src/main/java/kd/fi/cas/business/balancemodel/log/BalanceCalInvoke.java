/*
 * Decides, for a form id, which balance recalculation to run and submits it to a thread pool. The
 * cash journal, bank journal and bank statement forms, with their manual and downloaded variants,
 * each map to a balance type and trigger a log-based calculation for that type. Every other form
 * triggers the init or anti-init routine instead. getBalanceType and isOccur list the same seven
 * form ids, so the null type returned for any other form is never dereferenced.
 */
package kd.fi.cas.business.balancemodel.log;

import java.io.Serializable;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

/**
 * 余额数据调用
 */
public class BalanceCalInvoke {

    private static final Log log = LogFactory.getLog(BalanceCalInvoke.class);

    public static void invokeBalanceCal(String formId) {
        // The type is resolved on the calling thread before the task is queued, and stays null for
        // forms outside the seven ids.
        BalanceType balanceType = getBalanceType(formId);
        // The task body runs through the platform thread pool under the name invokeBalanceCal.
        ThreadPools.executeOnceIncludeRequestContext("invokeBalanceCal", () -> {
            try {
                if (isOccur(formId)) {
                    log.info("======BalanceCalInvoke==invokeBalanceCal, traceId:{}",
                            RequestContext.get().getTraceId());
                    CalculateBalanceServiceService.getInstance().calculateLog(balanceType.getValue());
                } else {
                    CalculateBalanceServiceService.getInstance().doInitOrAntiInit();
                }
                return;
            } catch (Exception e) {
                // Any failure is logged with the balance-model prefix and rethrown as a business
                // exception whose message carries the current trace id, so the log can be located.
                log.error(StringUtils.join(new Serializable[]{"casBalanceModelLog:", e}));
                throw new KDBizException(String.format(ResManager.loadKDString("变更日志记录发生异常，请联系管理员查看日志“traceId:%1$s”。", "BalanceCalInvoke_1",
                        "fi-cas-business", new Object[0]), RequestContext.get().getTraceId()));
            }
        });
    }

    private static BalanceType getBalanceType(String formId) {
        // Matching ignores case: the form id is lower-cased with the default locale first, so a
        // mixed-case id still maps to its type.
        switch (formId.toLowerCase(Locale.getDefault())) {
        case "cas_cashjournal":
        case "cas_manualcashjournal":
            return BalanceType.CASH;
        case "cas_bankjournal":
        case "cas_manualbankjournal":
            return BalanceType.JOURNAL;
        case "cas_bankstatement":
        case "cas_bankstatement_manual":
        case "cas_downbankstate":
            return BalanceType.STATE;
        default:
            // Unknown form ids yield null; the type is only used when isOccur is true for the same
            // id.
            return null;
        }
    }

    /**
     * 判断是否更新发生额数据
     */
    private static boolean isOccur(String formId) {
        switch (formId.toLowerCase(Locale.getDefault())) {
        case "cas_cashjournal":
        case "cas_manualcashjournal":
        case "cas_bankjournal":
        case "cas_manualbankjournal":
        case "cas_bankstatement":
        case "cas_bankstatement_manual":
        case "cas_downbankstate":
            return true;
        default:
            return false;
        }
    }

}
