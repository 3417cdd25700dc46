/*
 * Writes the voucher flag back onto bill rows when vouchers are created, submitted or deleted for
 * those bills. The table alias comes from the bill entity's metadata. Updates go out as
 * parameterized batch UPDATEs on the getDBRoute route through batchExecuteSql, flushed every 1000
 * rows and once more for the rest. Subclasses change the status column, the enable and disable
 * values and the route by overriding the protected getters. On delete, each bill's current voucher
 * links are loaded first, so the flag is cleared only for bills left with no other voucher.
 */
package kd.fi.cas.writeback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.helper.DapServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description  核算平台对接出纳系统，抽象核算平台向出纳系统生单反写基类
 **/
@SdkDeprecated
public abstract class AbstractDapVoucherWriteBack extends AbstractDapWriteBackImpl {

    private static final Log log = LogFactory.getLog(AbstractDapVoucherWriteBack.class);

    /**
     * Each key in billToVch is a bill id, used as the fid of the row to update, and its value is
     * the voucher involved. Operations other than create, submit and delete update nothing.
     */
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
        Set<Long> keySet = billToVch.keySet();
        log.info("AbstractDapVoucherWriteBack#keySet:" + keySet);
        if (VoucherOperation.Create == operation || VoucherOperation.Submit == operation) {
            // 生成凭证反写
            log.info("AbstractDapVoucherWriteBack#开始执行生成凭证反写:"+operation);
            // The enable value is read once and bound as the first parameter of every row.
            Object vchStatusField = getVchEnableStatus();
            List<Object[]> params = new ArrayList<>(billToVch.size());
            for (Long billId : keySet) {
                Object[] param = {vchStatusField, billId};
                params.add(param);
                // Rows are sent in chunks of 1000. For example, 2500 bills give batches of 1000
                // and 1000, and the last 500 are sent after the loop.
                if (params.size() >= 1000) {
                    log.info("AbstractDapVoucherWriteBack#开始执行生成凭证反写SQL，mt.getAlias()：{}，getVchStatusField()：{}",mt.getAlias(),getVchStatusField());
                    batchExecuteSql(getDBRoute(), "update " + mt.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?", params);
                    log.info("AbstractDapVoucherWriteBack#结束执行生成凭证反写SQL");
                    params.clear();
                }
            }
            log.info("AbstractDapVoucherWriteBack#最后#开始执行生成凭证反写SQL，mt.getAlias()：{}，getVchStatusField()：{}",mt.getAlias(),getVchStatusField());
            // Sends the rows left after the last full chunk; nothing is sent when the count was an
            // exact multiple of 1000 or the map was empty.
            if (params.size() > 0) {
                batchExecuteSql(getDBRoute(), "update " + mt.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?", params);
            }
            log.info("AbstractDapVoucherWriteBack#最后#结束执行生成凭证反写SQL");
        } else if (VoucherOperation.Delete == operation) {
            // 删除凭证反写
            log.info("AbstractDapVoucherWriteBack#开始执行删除凭证反写:"+operation);
            // Loaded before the loop: for each bill id, the set of voucher ids currently linked to
            // it, as returned by DapServiceHelper.
            Map<Long, Set<Long>> billVoucherIdMap = getBillVoucherIdsMap(billEntityNumber,keySet);
            Object vchDisableStatus = getVchDisableStatus();
            List<Object[]> params = new ArrayList<>(keySet.size());
            for (Map.Entry<Long, Voucher> entry : billToVch.entrySet()) {
                Long billId = entry.getKey();
                long voucherId = entry.getValue().getId();
                Set<Long> existsVouchers = billVoucherIdMap.get(billId);
                boolean isExistsVoucher = existsVouchers != null;
                // The voucher being deleted is taken out of the bill's set so that only other
                // vouchers count. For example, {5,7} minus 5 leaves {7}, so the flag stays set;
                // {5} minus 5 leaves nothing, so the flag is cleared. A bill with no entry in the
                // map is always cleared.
                if (isExistsVoucher) {
                    existsVouchers.removeIf(v -> voucherId == v);
                }
                // 单据已无其他凭证时才置为未生成凭证
                if(!isExistsVoucher || existsVouchers.isEmpty()) {
                    Object[] param = {vchDisableStatus, billId};
                    params.add(param);
                }

                // This check runs on every entry, whether or not a row was added, so no chunk
                // grows beyond 1000 rows.
                if (params.size() >= 1000) {
                    log.info("AbstractDapVoucherWriteBack#开始执行删除凭证反写SQL，mt.getAlias()：{}，getVchStatusField()：{}",mt.getAlias(),getVchStatusField());
                    batchExecuteSql(getDBRoute(), "update " + mt.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?", params);
                    params.clear();
                    log.info("AbstractDapVoucherWriteBack#结束执行删除凭证反写SQL");
                }
            }
            log.info("AbstractDapVoucherWriteBack#最后#开始执行删除凭证反写SQL，mt.getAlias()：{}，getVchStatusField()：{}",mt.getAlias(),getVchStatusField());
            if (params.size() > 0) {
                batchExecuteSql(getDBRoute(), "update " + mt.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?", params);
            }
            log.info("AbstractDapVoucherWriteBack#最后#结束执行删除凭证反写SQL");
        }
    }

    /**
     * 凭证状态字段，默认fisvoucher
     */
    protected String getVchStatusField() {
        return "fisvoucher";
    }

    /**
     * 开启状态值，默认true
     */
    protected Object getVchEnableStatus() {
        return true;
    }

    /**
     * 禁用状态值，默认false
     */
    protected Object getVchDisableStatus() {
        return false;
    }

    /**
     * 数据库路由，默认cas
     */
    protected DBRoute getDBRoute() {
        return DBRoute.of("cas");
    }

    /**
     * Returns the per-row counts from DB.executeBatch for the given route and parameter rows.
     */
    public int[] batchExecuteSql(DBRoute db, String sql, List<Object[]> params) {
        return DB.executeBatch(db, sql, params);
    }

    /**
     * Groups the relation records by bill id and collects each bill's voucher ids into a set. A
     * bill with no relation gets no key, which writeBack treats as having no remaining voucher.
     */
    private Map<Long, Set<Long>> getBillVoucherIdsMap(String billEntityNumber, Set<Long> billIds){
        Map<Long, Set<Long>> billVoucherIdsMap = new HashMap<>(16);
        BillToVchRelationDto billToVchRelationDto = DapServiceHelper.getBillToVchReDtoByBillTypeAndIds(billEntityNumber,billIds);
        Iterator<BillToVchRelationDto.BillToVoucherRelation> iterator = billToVchRelationDto.iterator();
        while (iterator.hasNext()) {
            BillToVchRelationDto.BillToVoucherRelation relation = iterator.next();
            Set<Long> voucherIds = billVoucherIdsMap.computeIfAbsent(relation.getBillId(), k -> new HashSet<>());
            voucherIds.add(relation.getVoucherId());
        }
        return billVoucherIdsMap;
    }
}
