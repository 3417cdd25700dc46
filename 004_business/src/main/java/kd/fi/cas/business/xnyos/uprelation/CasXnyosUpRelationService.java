/*
 * Runs the data upgrade for one form, or for each of four forms, over a list of organisations
 * under per-organisation mutex locks. Locks are requested for all organisations at once. Any lock
 * not granted aborts the run with a KDBizException, and the locks are released in a finally block
 * on every path after the org-id list is built.
 */
package kd.fi.cas.business.xnyos.uprelation;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.utils.helper.MutexServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 流新易数据升级服务类
 */
public class CasXnyosUpRelationService {
    private static final Log log = LogFactory.getLog(CasXnyosUpRelationService.class);
    private static final String MUTEX_KEY = "xnyos_upRel";
    /**
     * Form ids handled by the no-argument-form overload. Each has a case in
     * CasXnyosUpRelationFactory, so the factory never returns null for them. The set is a HashSet,
     * so the forms run in no fixed order.
     */
    private static Set<String> NEEDDOFORMS = Sets.newHashSet("cas_recbill", "cas_paybill", "cas_cashmgtinit", "cas_recchgbill");

    /**
     * 对所有需处理的单据类型执行数据升级
     */
    public static void xnyosUpdateRelation(List<Long> orgIds) {
        // The forms run one after another. An exception in one form stops the remaining forms.
        for (String needdoform : NEEDDOFORMS) {
            xnyosUpdateRelation(needdoform, orgIds);
        }
    }

    public static void xnyosUpdateRelation(String formid, List<Long> orgIds) {
        log.info("CasXnyosUpRelationService.{}.", formid);
        if (orgIds == null || orgIds.size() == 0) {
            return;
        }
        // The list is created before the try block so the finally block always has a list to
        // release, even if the conversion fails.
        List<String> orgIdstrs = new ArrayList<>(orgIds.size());
        try {
            orgIdstrs = orgIds.stream().map(o -> o.toString()).collect(Collectors.toList());
            // Locks are keyed by organisation id string, form id and the fixed mutex key, so the
            // same organisation can be upgraded for different forms at once.
            Map<String, Boolean> mutexs = MutexServiceHelper.batchRequest(orgIdstrs, formid, MUTEX_KEY);
            checkMutex(formid, orgIds, mutexs);
            CasXnyosUpRelationFactory.createCasXnyosUpRelation(formid).doCtUpgrade(orgIds);
        } catch (Exception ex) {
            log.error(ex);
            throw ex;
        } finally {
            MutexServiceHelper.batchRelease(orgIdstrs, formid, MUTEX_KEY);
        }
    }

    private static void checkMutex(String formid, List<Long> orgIds, Map<String, Boolean> mutexs) {
        // Collects the organisation ids whose lock was not granted and puts them into the message
        // together with the form id.
        List<String> mutexFails = mutexs.entrySet().stream().filter(s -> !s.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
        if (mutexFails != null && mutexFails.size() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("有 %1$s-%2$s正在执行，请稍后。", "CasXnyosUpRelationService_1", "fi-cas-business", new Object[0]), formid, mutexFails.toString()));
        }
    }
}
