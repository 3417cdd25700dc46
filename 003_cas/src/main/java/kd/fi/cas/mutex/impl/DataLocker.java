/*
 * Locks and releases business records in two independent ways. The batchLock/batchRelease pair
 * that takes Set arguments sends keys to MutexServiceHelper and sorts the results into sets
 * supplied by the caller. The Locker methods instead keep rows in a lock table: batchLock finds
 * which ids already have a row for this entity and operation, then inserts rows for the rest under
 * this batchId, and batchUnlock deletes this batch's rows and fails if any requested id had none.
 * The table path depends on the batchId, entityKey and operationKey passed to the three-argument
 * constructor.
 */
package kd.fi.cas.mutex.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.mutex.Locker;

import org.apache.commons.collections4.ListUtils;

public class DataLocker implements Locker {
    private static final Log logger = LogFactory.getLog(DataLocker.class);
    private static final String algoKey = DataLocker.class.getName();
    
    protected String batchId;
    protected String entityKey;
    protected String operationKey;
    /**
     * Per-instance flag; once it is set, prepared() skips its setup on later batchLock(List)
     * calls.
     */
    private AtomicBoolean isPrepared = new AtomicBoolean(false);
    /**
     * 对单据流程进行加锁
     * @param latKeys 需进行加锁的单据的键
     * @param successLatKeys 加锁成功的
     * @param failedLatKeys 加锁失败的
     * @param entityKey 单据实体
     * @param opKey 操作
     */
    public void batchLock(Set<String> latKeys, Set<String> successLatKeys, Set<String> failedLatKeys,
            String entityKey, String opKey) {

        try {
            List<String> latKeyList = new ArrayList<>(latKeys.size());
            latKeyList.addAll(latKeys);

            // Sends all keys in one request. A key whose result is not TRUE, including a null
            // result, goes into failedLatKeys. Both sets belong to the caller and are added to,
            // never cleared.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(latKeyList, entityKey, opKey);
            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (Boolean.TRUE.equals(next.getValue())) {
                    successLatKeys.add(key);
                } else {
                    failedLatKeys.add(key);
                }
            }
            if (null != failedLatKeys && failedLatKeys.size() > 0) {
                logger.info(String.format("get lock faild: %s", failedLatKeys));
            }
        } catch (Exception e1) {
            logger.error("to get lock Exception is:", e1);
            throw e1;
        }
    }


    /**
     * 释放锁
     * @param successLatKeys 加锁成功的锁
     * @param entityKey 单据实体
     * @param opKey 操作
     */
    public void batchRelease(Set<String> successLatKeys, String entityKey, String opKey) {
        try {
            // An empty set returns at once without calling the mutex service. The release result
            // map is only logged; its values are not checked.
            if (successLatKeys.size() == 0) {
                return;
            }
            List<String> keys = new ArrayList<>(successLatKeys.size());
            keys.addAll(successLatKeys);
            logger.info("释放锁：{}",successLatKeys);
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(keys, entityKey, opKey);
            logger.info("释放锁：结果集信息: {}",SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            logger.error(e1);
            throw e1;
        }
    }

    public DataLocker(String batchId, String entityKey, String operationKey) {
        this.batchId = batchId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    /**
     * Leaves batchId, entityKey and operationKey null, so the lock-table methods would query and
     * write with null keys. The Set-based methods take these values as arguments instead.
     */
    public DataLocker() {
    }

    @Override
    public boolean lock(String pk) {
        List<String> idList = new ArrayList<>();
        idList.add(pk);
        Map<String, Boolean> lockMap = batchLock(idList);
        // pk is always a key of the map: false when a lock row already existed, true once a row
        // was written for it.
        return lockMap.get(pk);
    }

    @Override
    public void unlock(String pk) {
        List<String> idList = new ArrayList<>();
        idList.add(pk);
        batchUnlock(idList);
    }

    @Override
    public Map<String, Boolean> batchLock(List<String> idList) {
        prepared();
        // 先读锁
        List<String> lockedPks = readLock(idList);
        Map<String, Boolean> lockMap = new HashMap<>(lockedPks.size());
        for (String lockPk: lockedPks) {
            lockMap.put(lockPk, false);
        }
        // 再对尚未被锁定的数据写锁
        List<String> unlockPks = ListUtils.subtract(idList, lockedPks);
        if (!unlockPks.isEmpty()) {
            writeLock(unlockPks);
            for (String pk :unlockPks) {
                lockMap.put(pk, true);
            }
        }
        return lockMap;
    }

    private List<String> readLock(List<String> idList) {
        List<String> lockedPks = new ArrayList<>();
        QFilter[] filters = new QFilter[] {
                new QFilter("entityKey", "=", entityKey),
                new QFilter("operationKey", "=", operationKey),
                new QFilter("objectId", "in", idList)
        };
        // 不管是本批次锁定的，还是其他批次锁定的，统一查询
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "bd_datalock", "id, batchID, objectId", filters, null)) {
            for (Iterator<Row> rowIterator = ds.iterator(); rowIterator != null && rowIterator.hasNext();){
                Row data = rowIterator.next();
                // objectId is read back through getLong and turned into a string. Requested ids
                // are therefore recognised as locked only when written as plain decimal numbers
                // such as "1001".
                lockedPks.add(String.valueOf(data.getLong("objectId")));
            }
        }
        return lockedPks;
    }

    private void writeLock(List<String> pks) {
        // 写入锁定数据，每条数据一条锁记录
        String insertSQL = "INSERT INTO T_BD_DataLock (FID, FEntityKey, FOperationKey, FBatchID, FObjectID, FCreatorID, FCreateTime)"
                + "  VALUES (?, ?, ?, ?, ?, ?, ?); ";
        List<Object[]> paramsList = new ArrayList<Object[]>(pks.size());
        // All rows in one call share the same user id and timestamp, while each row gets its own
        // generated FID.
        long userID = UserServiceHelper.getCurrentUserId();
        Date currentDate = new Date();
        for (int i = 0; i < pks.size(); i++) {
            SqlParameter[] params = new SqlParameter[7];
            long id = IDService.get().genLongId(RequestContext.get().getAccountId(), "T_BD_DataLock");
            // Parameters bind by position, so their order must follow the column list in
            // insertSQL.
            params[0] = new SqlParameter(":FID", java.sql.Types.BIGINT,
                    id);
            params[1] = new SqlParameter(":FEntityKey", java.sql.Types.VARCHAR,
                    entityKey);
            params[2] = new SqlParameter(":FOperationKey", java.sql.Types.VARCHAR,
                    operationKey);
            params[3] = new SqlParameter(":FBatchID", java.sql.Types.VARCHAR,
                    batchId);
            params[4] = new SqlParameter(":FObjectID", java.sql.Types.VARCHAR,
                    pks.get(i));
            params[5] = new SqlParameter(":FUserID", java.sql.Types.BIGINT,
                    userID);
            params[6] = new SqlParameter(":FCreateTime", java.sql.Types.TIMESTAMP, currentDate);

            paramsList.add(params);
        }
        // Runs the batch insert in a new transaction, separate from the caller's.
        try (TXHandle handle = TX.requiresNew()) {
            DB.executeBatch(DBRouteConst.cas, insertSQL, paramsList);
        }
    }

    @Override
    public void batchUnlock(List<String> pks) {
        doRelease(pks);

        // doRelease 会移除已释放的主键，剩下的即未能释放
        if (!pks.isEmpty() && pks.size() > 0) {
            logger.info("not release bizLock = {}", pks);
            throw new KDBizException("not release bizLock = " + pks);
        }

    }

    public void doRelease(List<String> pks) {
        List<Long> idList = new ArrayList<>();
        // Selects rows by batch, not by pks, so every lock row of this batch for this entity and
        // operation is deleted, including rows for ids the caller did not pass.
        String querySQL = "select FID, FBatchID, FObjectID from T_BD_DataLock" +
                " where FEntityKey = ? and FOperationKey = ? and FBatchID = ? ";
        Object[] params = {entityKey, operationKey, batchId};

        try (DataSet ds = DB.queryDataSet(algoKey, DBRouteConst.cas, querySQL, params)) {
            for (Iterator<Row> rowIterator = ds.iterator(); rowIterator != null && rowIterator.hasNext(); ) {
                Row data = rowIterator.next();
                // A null pks is allowed: the batch's rows are still found and deleted, and only
                // the removal from the list is skipped.
                if (pks != null) {
                    pks.remove(data.getString("FObjectID"));
                }
                idList.add(data.getLong("FID"));
            }
        }


        // 释放锁时，把锁记录删掉
        String deleteSql = "Delete From T_BD_DataLock Where FID = ? ;";
        List<Object[]> paramsList = new ArrayList<Object[]>(idList.size());
        for (int i = 0; i < idList.size(); i++) {
            SqlParameter[] param = new SqlParameter[1];
            param[0] = new SqlParameter(":FID", java.sql.Types.BIGINT, idList.get(i));
            paramsList.add(param);
        }

        // The deletes also run in a new transaction of their own. When no rows were found, the
        // batch has no parameter sets.
        try (TXHandle handle = TX.requiresNew()) {
            DB.executeBatch(DBRouteConst.cas, deleteSql, paramsList);
        }
    }

    private void prepared() {
        if (!isPrepared.get()) {
            createBasePath();
            isPrepared.set(true);
        }
    }

    private void createBasePath() {
    }

}
