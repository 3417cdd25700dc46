/*
 * Narrows settlement record queries to the settlement orgs of the source bills when the settlement
 * table is sharded, and checks that enabled conversion rules exist before bills are pushed to
 * other entities.
 */
package kd.fi.cas.arap;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.errorcode.EBErrorCode;

public class ArApHelper {

    /**
     * Adds to filter and returns nothing; getSettleRecords and existsSettleRecords pass the same
     * filter object on afterwards. Nothing is added when the table is not sharded, when entityKey
     * is empty, or when the bills yield no org.
     */
    public static void addOrgFilter(String entityKey, Object[] ids, QFilter filter){
        // Only t_ap_settlerecord is tested, also when the query is for receipt bills.
        boolean isSharding = ShardingHinter.isSharding("t_ap_settlerecord");
        if (isSharding && !StringUtils.isEmpty(entityKey)){
            String selectFields;
            // Receipt and payment bills take the org from entry rows, so a bill whose two entries
            // both carry org 1 gives orgIds {1}. Any other entity uses its header org.
            if ("cas_recbill".equals(entityKey)){
                selectFields = "entry.e_settleorg orgId";
            }else if ("cas_paybill".equals(entityKey)){
                selectFields = "entry.settleorg orgId";
            }else {
                selectFields = "org orgId";
            }
            Set<Long> orgIds = new HashSet<>(16);
            try (DataSet billDataSet = QueryServiceHelper.queryDataSet("ArApXDBHelperGetSettlesOrg",
                    entityKey,
                    selectFields,
                    new QFilter[]{new QFilter("id", "in", ids)}, null)) {
                for (Row row : billDataSet) {
                    orgIds.add(row.getLong("orgId"));
                }
            }
            if (!orgIds.isEmpty()){
                QFilter orgFilter = new QFilter("org","in",orgIds);
                filter.and(orgFilter);
            }
        }
    }
    /**
     * 检查单据是否可以下推
     */
    public static void checkPushRule(String sourcebill, String[] targetEntitys) {
        // A null or empty target list passes. Otherwise the first target without an enabled rule
        // ends the loop with KDException for ar_finarbill and KDBizException for any other target.
        if (null == targetEntitys || targetEntitys.length == 0) {
            return;
        }
        EBErrorCode ebErrorCode = new EBErrorCode();
        for (String targetEntity : targetEntitys) {
            if (!exists(sourcebill, targetEntity)) {
                if ("ar_finarbill".equals(targetEntity)) {
                    throw new KDException(ebErrorCode.PUSH_NO_AR());
                }
                throw new KDBizException(ebErrorCode.PUSH_NO());
            }
        }
    }
    /**
     * Returns null when an enabled rule from cas_paybill to ar_finarbill exists, otherwise the
     * PUSH_NO_AR message.
     */
    public  static String checkPushRule() {
        String errMsg = null;
        EBErrorCode ebErrorCode = new EBErrorCode();
        if (!exists("cas_paybill", "ar_finarbill")) {
            errMsg = ebErrorCode.PUSH_NO_AR().getMessage();
        }
        return errMsg;
    }
    /**
     * True when botp_crlist holds an enabled row, with enabled = '1', for this source and target
     * pair.
     */
    private static boolean exists(String sourceBillNumber, String targetEntityNumber) {
        QFilter[] filter = {
                new QFilter("sourceentitynumber", "=", sourceBillNumber),
                new QFilter("targetentitynumber", "=", targetEntityNumber),
                new QFilter("enabled", "=", "1")
        };
        return QueryServiceHelper.exists("botp_crlist", filter);
    }
}
