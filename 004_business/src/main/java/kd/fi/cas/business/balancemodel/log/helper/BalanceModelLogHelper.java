/*
 * Records balance change logs for bills by delegating to a balancer chosen by form. Callers pass
 * either bill ids plus a form id, which are loaded into full bill objects first, or bills that are
 * already loaded. Either way the balancer deletes existing log entries before adding new ones. The
 * form is read from the first bill only, so one call handles bills of a single form.
 */
package kd.fi.cas.business.balancemodel.log.helper;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogFactory;

/**
 * 记录帮助类
 */
public class BalanceModelLogHelper {

    private static final Log logger = LogFactory.getLog(BalanceModelLogHelper.class);

    /**
     * 按单据id加载单据并记录余额日志
     */
    public static void doBalanceModelLog(Set<Long> ids, String formId, OperateType operate) {
        // A null or empty id set is skipped without loading anything or writing any log.
        if (ids != null && ids.size() > 0) {
            doBalanceModelLog(
                BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(formId)), operate);
        }
    }

    /**
     * 先删除再新增余额日志
     */
    public static void doBalanceModelLog(DynamicObject[] bills, OperateType operate) {
        try {
            // Deletion runs before addition, and both steps resolve the same balancer from the
            // first bill's form.
            doDelLog(bills, operate);
            doAddLog(bills, operate);
        } catch (KDBizException ex) {
            // Business exceptions pass through unchanged so their own message reaches the caller;
            // any other exception is logged and replaced by a business exception carrying the
            // trace id.
            throw ex;
        } catch (Exception ex) {
            logger.info("{}doBalanceModelLog_error{}", "casBalanceModelLog:", ex);
        
            throw new KDBizException(
                String.format(ResManager.loadKDString("余额变更日志记录发生异常，请联系管理员查看日志“traceId:%s”。", "BalanceModelLogHelper_1", "fi-cas-business", new Object[0]),
                    RequestContext.get().getTraceId()));
        }
    }

    /**
     * 处理余额日志
     */
    public static void doDelLog(DynamicObject[] bills, OperateType operate) {
        // Returns silently for a null or empty array, a null first bill or a null operation;
        // doAddLog applies the same guards.
        if (bills == null || bills.length <= 0) {
            return;
        }
        if (bills[0] == null) {
            return;
        }
        if (operate == null) {
            return;
        }
        // Only the first bill's type picks the balancer; later bills are handled as if they belong
        // to the same form.
        String formId = bills[0].getDynamicObjectType().getName();
        // Bill numbers are collected into a set, so a number shared by several bills appears once
        // in the log line.
        logger.info("{}LogHelper_doDelLog_{}_{}_BillNo:{}:", "casBalanceModelLog:", formId, operate,
            Stream.of(bills).map(o -> o.get("billno")).collect(Collectors.toSet()).toString());
        BalanceModelLogFactory.createBalancer(formId).doDelLog(bills, operate);
    }

    /**
     * 处理余额日志
     */
    public static void doAddLog(DynamicObject[] bills, OperateType operate) {
        // Same guards and form resolution as doDelLog, but the balancer is asked to add entries
        // instead of deleting them.
        if (bills == null || bills.length <= 0) {
            return;
        }
        if (bills[0] == null) {
            return;
        }
        if (operate == null) {
            return;
        }
        String formId = bills[0].getDynamicObjectType().getName();
        logger.info("{}LogHelper_doAddLog_{}_{}_BillNo:{}:", "casBalanceModelLog:", formId, operate,
            Stream.of(bills).map(o -> o.get("billno")).collect(Collectors.toSet()).toString());
        BalanceModelLogFactory.createBalancer(formId).doAddLog(bills, operate);
    }


}
