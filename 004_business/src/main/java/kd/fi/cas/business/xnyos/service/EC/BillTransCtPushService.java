/*
 * Works out which source bills may still be pushed and pushes them to a target bill type through
 * the cross-tenant conversion service, once per configured push point. ctPush is the entry point:
 * for each point it calls getCanPushSrcIds and passes the result to doCtPush. getCanPushSrcIds
 * reads existing source-to-target relations and target bill statuses. doCtPush builds the push
 * arguments and turns a failed result into a KDBizException, using getErrInfo to gather the error
 * text. The service holds no per-call state and is reached through a single shared instance.
 */
package kd.fi.cas.business.xnyos.service.EC;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.constants.SourceOperateEnum;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.ctbotp.runtime.CtReportManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.CtConvertServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cas.business.xnyos.service.BillTransCheckService;
import kd.fi.cas.business.xnyos.service.BillTransReleationUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetPointEntity;

/**
 * 下推处理
 */
public class BillTransCtPushService {
    private static Log log = LogFactory.getLog(BillTransCtPushService.class);

    /**
     * Holder class: the JVM creates the instance only when getInstance first touches this class,
     * and class initialisation makes that creation thread-safe.
     */
    static class Singleton {
        private static BillTransCtPushService instance = new BillTransCtPushService();
    }

    public static BillTransCtPushService getInstance() {
        return Singleton.instance;
    }

    /**
     * The pushable ids are worked out again for each push point rather than once before the loop,
     * so each point is filtered against the relations and statuses as they stand when that point
     * is reached. An empty tranSets list does nothing.
     */
    public void ctPush(CtsyTenant tenant_Login, CtsyTenant tenant_bill, String billType, List<Long> srcIds, String ruleId, List<BillTransSetPointEntity> tranSets, String traceid) {
        log.info("BillTransCtPushService.ctPush.begin.srcTracid:{}", traceid);
        for (BillTransSetPointEntity tranSet : tranSets) {
            List<Long> canPushSrcIds = getCanPushSrcIds(tenant_Login, tenant_bill, billType, srcIds);
            doCtPush(tenant_bill, tranSet.getTargetBillType(), canPushSrcIds, ruleId, traceid);
        }
    }

    /**
     * 获取可下推的srcids：
     * 目标单据处于暂存状态、尚无关联关系或关联的目标单据已不存在的源单据
     */
    private List<Long> getCanPushSrcIds (CtsyTenant tenant_Login, CtsyTenant tenant_bill, String billType, List<Long> srcIds) {
        // relations maps each source id to its single related target id, and bills with no
        // relation are absent from it. Example: srcIds [1,2,3], relations {1→10, 2→20},
        // targBillStatus {"10": save status}. Target 20 has no status entry, so the result is
        // [1,3,2]: 1 because its target is saved, 3 because it has no relation, and 2 because its
        // target no longer exists.
        Map<Long, Long> relations = BillTransReleationUtil.getSrcTargetBills(billType, tenant_Login, tenant_bill, srcIds);
        log.info("BillTransCtPushService.getCanPushSrcIds.relations:{}", relations.toString());
        Set<Long> targIds = BillTransReleationUtil.getTargIds(relations, srcIds);
        Map<String, String> targBillStatus = BillTransCheckService.getInstance().getTargBillStatus(billType, targIds, tenant_bill);
        log.info("BillTransCtPushService.getCanPushSrcIds.targBillStatus:{}", targBillStatus.toString());
        // The status map is keyed by the target id as a string, so the key is converted back to
        // Long to be compared with relation values.
        Set<Long> targIds_saveStatus = new HashSet<>(16);
        for (Map.Entry<String, String> targBill : targBillStatus.entrySet()) {
            if (BillTransXnyosCommon.getSaveStatusStr(billType).equalsIgnoreCase(targBill.getValue())) {
                targIds_saveStatus.add(Long.valueOf(targBill.getKey()));
            }
        }
        log.info("BillTransCtPushService.getCanPushSrcIds.targIds_saveStatus:{}", targIds_saveStatus.toString());
        List<Long> srcIds_saveStatus = new ArrayList<>();
        for (Map.Entry<Long, Long> relation : relations.entrySet()) {
            if (targIds_saveStatus.contains(relation.getValue())) {
                srcIds_saveStatus.add(relation.getKey());
            }
        }
        log.info("BillTransCtPushService.getCanPushSrcIds.srcIds_saveStatus:{}", srcIds_saveStatus.toString());

        // Sources with no relation at all are always pushable.
        for (Long srcId : srcIds) {
            if (!relations.containsKey(srcId)) {
                srcIds_saveStatus.add(srcId);
            }
        }
        // A target id with no status entry is treated as no longer existing, and each source
        // related to it is added. The lookup uses toString because the status keys are strings.
        if (targIds != null && targIds.size() > 0) {
            for (Long targId : targIds) {
                if (!targBillStatus.containsKey(targId.toString())) {
                    for (Map.Entry<Long, Long> relation : relations.entrySet()) {
                        if (targId.equals(relation.getValue())) {
                            srcIds_saveStatus.add(relation.getKey());
                        }
                    }
                }
            }
        }
        log.info("BillTransCtPushService.getCanPushSrcIds.srcIds_saveStatus:{}", srcIds_saveStatus.toString());
        return srcIds_saveStatus;
    }

    private void doCtPush(CtsyTenant tenant_bill, String billType, List<Long> srcIds, String ruleId, String traceid) {
        log.info("BillTransCtPushService.doCtPush.tenant:{},{}", traceid, SerializationUtils.toJsonString(tenant_bill));
        // An empty or null id list ends the push quietly instead of calling the conversion service
        // with no rows.
        if (srcIds == null || srcIds.size() == 0) {
            log.info("BillTransCtPushService.doCtPush.ids is null.");
            return ;
        }
        // Each source id becomes one selected row that carries only its primary key.
        List<ListSelectedRow> selectedRows = new ArrayList<>(16);
        for (Object id : srcIds) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            selectedRows.add(row);
        }
        CtPushArgs ctPushArgs = new CtPushArgs();
        ctPushArgs.setRuleId(ruleId);
        ctPushArgs.setSyncType("0");
        // Source and target entity numbers are both set to the billType argument, which ctPush
        // fills with the push point's target bill type. The target tenant code and account come
        // from tenant_bill.
        ctPushArgs.setTargetEntityNumber(billType);
        ctPushArgs.setSourceEntityNumber(billType);
        ctPushArgs.settTenantCode(tenant_bill.getTenantId());
        ctPushArgs.settAccountId(tenant_bill.getAccountId().toString());
        ctPushArgs.setSourceOperate(SourceOperateEnum.EVENT.getValue());
        ctPushArgs.setHasRight(true);
        ctPushArgs.setSelectedRows(selectedRows);
        // 关闭严格校验
        ctPushArgs.getCustomParams().put("ctbotp_isstrict", "false");

        log.info("BillTransCtPushService.doCtPush.params:{}", SerializationUtils.toJsonString(ctPushArgs));
        CtConvertOperationResult result = CtConvertServiceHelper.ctPush(ctPushArgs);
        String errInfo = getErrInfo(result);
        // An exception is thrown only when the push fails and the gathered error text is not
        // blank. A failure with no message, fail ids or error message returns normally.
        if (!result.isSuccess() && !StringUtils.isBlank(errInfo)) {
            throw new KDBizException("push:" + getErrInfo(result));
        }
    }

	/**
	 * Joins the result message, the reporter's failed-id entries and the reporter's error message,
	 * ending each with CRLF. It returns an empty string for a null result or when none of the
	 * three is present.
	 */
	private String getErrInfo(CtConvertOperationResult result) {
		if (result == null) {
			return "";
		}
        CtReportManager reporter = result.getReporter();
        StringBuilder sb = new StringBuilder();
        if (result.getMessage() != null) {
            sb.append(result.getMessage()).append("\r\n");
        }
        if (reporter.getFailIds().size() > 0) {
            sb.append(reporter.getFailIds().entrySet().toString()).append("\r\n");
        }
        if (reporter.getErrorMsg() != null) {
            sb.append(reporter.getErrorMsg()).append("\r\n");
        }
        return sb.length() > 0 ? sb.toString() : "";
	}
}
