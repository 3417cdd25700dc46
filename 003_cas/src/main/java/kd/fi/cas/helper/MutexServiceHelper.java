/*
 * Wraps the platform DataMutex service to take and release per-record operation locks, and turns
 * batch lock results into lists of locked ids plus error entries. Single-id calls go straight to
 * DataMutex. Batch calls build one parameter map per id, holding the id, group, entity key,
 * operation key and a strict flag, and pass the list to batchrequire or batchRelease. Overloads
 * without a group argument derive it as "op_" plus the operation key. The getRequestResultList
 * overloads take the id-to-Boolean map a batch request returns, record each refused id as an
 * OperateErrorInfo, and keep the granted ids that also appear in the caller's own records.
 */
package kd.fi.cas.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.fi.cas.errorcode.TmcErrorCode;
import kd.sdk.annotation.SdkDeprecated;

public class MutexServiceHelper {

	/**
	 * Keys of the per-id parameter maps passed to batchrequire. The first five match the literal
	 * strings that batchRequest and batchRelease use, and only batchRequestWithLostTime adds the
	 * last two.
	 */
	public static final String MUTEX_DATAOBJID="dataObjId";
	public static final String MUTEX_GROUPID="groupId";
	public static final String MUTEX_ENTITYKEY="entityKey";
	public static final String MUTEX_OPERATIONKEY="operationKey";
	public static final String MUTEX_ISSTRICT="isStrict";
	public static final String MUTEX_AUTOCLEARLOSTLOCK="autoclearlostlock";
	public static final String MUTEX_MAXLOCKTIME="maxlocktime_s";
	
	/**
	 * Derives the group from the operation key and delegates, so opKey "pay" locks under group
	 * "op_pay". The three-argument batchRelease derives the same group.
	 */
	@SdkDeprecated
    public static Map<String,Boolean> batchRequest(List<String> ids,String entityKey, String opKey){
        // 请求锁
    	String group ="op_"+opKey;
    	return batchRequest(ids,group,entityKey,opKey);
    }
	
	/**
	 * Each id gets its own strict request map. The returned map comes straight from batchrequire
	 * and is what the getRequestResultList overloads consume, where false marks an id that was not
	 * locked.
	 */
	public static Map<String,Boolean> batchRequest(List<String> ids,String group,String entityKey, String opKey){
        // 请求锁
        DataMutex dataMutex;
        // Presized to the id count because exactly one map is added per id.
        List<Map<String,Object>> mutexRequireList = new ArrayList<>(ids.size());
        for(int index = 0;index<ids.size();index++){
            Map<String,Object> requireParam = new HashMap<>();
            requireParam.put("dataObjId",ids.get(index));
            requireParam.put("groupId",group);
            requireParam.put("entityKey",entityKey);
            requireParam.put("operationKey",opKey);
            requireParam.put("isStrict",Boolean.TRUE);
            mutexRequireList.add(requireParam);
        }
        dataMutex = MutexFactory.createDataMutex();
        return dataMutex.batchrequire(mutexRequireList);
	}
	
    public static Map<String,Boolean> batchRelease(List<String> ids,String entityKey, String opKey){
        // 释放锁
    	String group ="op_"+opKey;
    	return batchRelease(ids,group,entityKey,opKey);
    }
	
	/**
	 * Builds the same maps as batchRequest, strict flag included, and hands them to batchRelease
	 * instead of batchrequire.
	 */
	public static Map<String, Boolean> batchRelease(List<String> ids, String group,String entityKey, String opKey) {
		DataMutex dataMutex;
        List<Map<String,Object>> mutexRequireList = new ArrayList<>(ids.size());
        for(int index = 0;index<ids.size();index++){
            Map<String,Object> requireParam = new HashMap<>();
            requireParam.put("dataObjId",ids.get(index));
            requireParam.put("groupId",group);
            requireParam.put("entityKey",entityKey);
            requireParam.put("operationKey",opKey);
            requireParam.put("isStrict",Boolean.TRUE);
            mutexRequireList.add(requireParam);
        }
        dataMutex = MutexFactory.createDataMutex();
        return dataMutex.batchRelease(mutexRequireList);
	}
	

    /**
     * Locks one id strictly under group "op_" + opKey and returns the boolean that require
     * reports.
     */
    public static boolean request(String id,String entityKey, String opKey) {
        DataMutex dataMutex = MutexFactory.createDataMutex();
        String group ="op_"+opKey;
        return dataMutex.require(id, group,entityKey ,opKey, true);
    }

    /**
     * Queries through a DataMutex from DataMutex.create() and passes only the id, the derived
     * group and the entity key.
     */
    public static Map<String,String> getLockInfo(String id,String entityKey, String opKey) {
    	String group ="op_"+opKey;
    	MutexLockInfo info = new MutexLockInfo();
    	info.setDataObjId(id);
    	info.setGroupId(group);
    	info.setEntityNumber(entityKey);
    	info.setOperationKey(opKey);
    	info.setStrict(Boolean.TRUE);
        final DataMutex dataMutex  = DataMutex.create();
        return dataMutex.getLockInfo(id,group,entityKey);
    }


    /**
     * Fixes autoClearLostLock to true and maxLockTime to 300, with the group derived from opKey.
     */
    public static boolean requestWithLostTime(String id,String entityKey, String opKey) {
    	String group ="op_"+opKey;
		return requestWithLostTime(id,group,entityKey,opKey, true, 300);
    }

    
    /**
     * Batch counterpart of the two-argument requestWithLostTime, with the same fixed values of
     * true and 300.
     */
    public static Map<String, Boolean> batchRequestWithLostTime(List<String> ids,String entityKey, String opKey) {
    	String group ="op_"+opKey;
		return batchRequestWithLostTime(ids,group,entityKey,opKey, true, 300);
    }
    
	/**
	 * 请求带最大锁定时间的锁
	 *
	 * @param id              单据id
	 * @param group           业务组
	 * @param entityKey       单据标识
	 * @param opKey           操作标识
	 * @param autoClearLostLock 是否自动清理丢失时间的锁
	 * @param maxLockTime     最大丢锁时间
	 * @return boolean
	 */
	public static boolean requestWithLostTime(String id, String group,String entityKey, String opKey,boolean autoClearLostLock, long maxLockTime) {

		DataMutex dataMutex = MutexFactory.createDataMutex();

		// The lost-lock options travel inside the MutexLockInfo rather than in a parameter map.
		// The strict flag is true, and two other slots are left null.
		MutexLockInfo lockInfo = new MutexLockInfo(id, null, group, entityKey,opKey,
				true, null, autoClearLostLock, maxLockTime);
		// The mutex is closed in finally whether require returns or throws. An IOException from
		// close is swallowed, so it cannot replace the require result or its exception.
		try {
			return dataMutex.require(lockInfo);
		} finally {
			try {
				dataMutex.close();
			} catch (IOException ignored) {
			}
		}
	}
	
	public static Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String group,
			String entityKey, String opKey, boolean autoClearLostLock, long maxLockTime) {

		List<Map<String,Object>> mutexRequireList = new ArrayList<>(ids.size());
		
		// Same map contents as batchRequest plus the two lost-lock entries, stored boxed as
		// Boolean and Long.
		for(String id:ids) {
			
			Map<String,Object> requireParam = new HashMap<>();
            requireParam.put(MUTEX_DATAOBJID,id);
            requireParam.put(MUTEX_GROUPID,group);
            requireParam.put(MUTEX_ENTITYKEY,entityKey);
            requireParam.put(MUTEX_OPERATIONKEY,opKey);
            requireParam.put(MUTEX_ISSTRICT,Boolean.TRUE);
            requireParam.put(MUTEX_AUTOCLEARLOSTLOCK,autoClearLostLock);
            requireParam.put(MUTEX_MAXLOCKTIME,maxLockTime);
            mutexRequireList.add(requireParam);
		}
        DataMutex dataMutex = MutexFactory.createDataMutex();
        // Closed in finally as in the single-id version, with close failures ignored.
        try {
			 return dataMutex.batchrequire(mutexRequireList);
		} finally {
			try {
				dataMutex.close();
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * 释放锁
	 *
	 * @param id           单据id
	 * @param entityKey    单据标识
	 * @param operationKey 操作标识
	 * @return boolean
	 */
	public static boolean release(String id, String entityKey, String operationKey) {
		// Releases by id, entity key and operation key with no group argument, unlike the
		// batchRelease overloads.
		DataMutex dataMutex = MutexFactory.createDataMutex();
		return dataMutex.release(id, entityKey, operationKey);
	}



	/**
	 * A false entry adds a Warning-level error with the mutex-lock message for that id and is
	 * skipped. A true entry adds the id once for every entity whose "id" string equals it.
	 * Example: {"1":true,"2":false} with entities 1 and 3 gives ["1"] plus one warning for "2".
	 * The errors list is appended to, never cleared.
	 */
	public static List<String> getRequestResultList(DynamicObject[] dataEntities, List<OperateErrorInfo> errors, Map<String, Boolean> request) {

		List<String> requestIds = new ArrayList<>();

        Iterator<Map.Entry<String, Boolean>> iterator = request.entrySet().iterator();
        TmcErrorCode tmcErrorCode = new TmcErrorCode();
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> entry = iterator.next();
            String id = entry.getKey();
            Boolean value = entry.getValue();
            if (!value) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setPkValue(id);
                error.setLevel(ErrorLevel.Warning);
                error.setMessage(tmcErrorCode.BILL_MUTEX_LOCK().getMessage());
                errors.add(error);
                continue;
            }
            // An id shared by several entities is added once per match.
            for (DynamicObject info : dataEntities) {
                if (info.getString("id").equals(id)) {
                    requestIds.add(id);
                }
            }
        }
		return requestIds;
	}

	/**
	 * Same handling as the entity-array overload, but a granted id is kept only if it is a key of
	 * payDetails. Map keys are unique, so each granted id is added at most once.
	 */
	public static List<String> getRequestResultList(Map<String, String> payDetails, List<OperateErrorInfo> errors, Map<String, Boolean> request) {

		List<String> requestIds = new ArrayList<>();
        TmcErrorCode tmcErrorCode = new TmcErrorCode();
        for (Iterator<Map.Entry<String, Boolean>> iterator = request.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Boolean> entry = iterator.next();
            String id = entry.getKey();
            Boolean value = entry.getValue();
            if (!value) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setPkValue(id);
                error.setLevel(ErrorLevel.Warning);
                error.setMessage(tmcErrorCode.BILL_MUTEX_LOCK().getMessage());
                errors.add(error);
                continue;
            }
            for (String billid : payDetails.keySet()) {
                if (billid.equals(id)) {
                    requestIds.add(id);
                }
            }
        }
		return requestIds;
	}

	/**
	 * Refused ids are reported at ErrorLevel.Error rather than Warning. Each value is read through
	 * request.get.
	 */
	public static List<String> getRequestResultList(List<String> originIdList, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
		List<String> requestIds = new ArrayList<>();
        TmcErrorCode tmcErrorCode = new TmcErrorCode();
        for (String id : request.keySet()) {
            if (!request.get(id)) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setPkValue(id);
                error.setLevel(ErrorLevel.Error);
                error.setMessage(tmcErrorCode.BILL_MUTEX_LOCK().getMessage());
                errors.add(error);
            } else {
                // Duplicates in originIdList add the granted id once per occurrence.
                for (String originId : originIdList) {
                    if (originId.equals(id)) {
                        requestIds.add(id);
                    }
                }
            }
        }
		return requestIds;
	}
    
}
