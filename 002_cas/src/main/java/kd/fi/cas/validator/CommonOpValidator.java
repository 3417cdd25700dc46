/*
 * Runs generic pre-operation checks on each bill, then hands the bill to the supplied IOpService
 * for its own validation. A bill fails if a request map marks it unlocked, or, when bizLock is
 * set, a lock row exists for it. Pay, receipt and agent-pay bills also fail on save or submit when
 * their org is not in the initialized-org set. Each KDBizException or KDException becomes an error
 * on that bill and marks the whole result unsuccessful, and the loop goes on with the next bill.
 */
package kd.fi.cas.validator;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CommonOpValidator extends AbstractValidator {
    /**
     * Performs the entity-specific validation once the shared checks pass. Every constructor
     * except the no-argument one sets it.
     */
    protected IOpService iservice;
    protected String entityKey;
    protected String operationName;
    /**
     * Maps a bill pk to whether it holds its lock. When present, it takes precedence over bizLock.
     */
    protected Map<String, Boolean> requestMap;
    protected boolean bizLock;

    public CommonOpValidator() {
    }

    public CommonOpValidator(IOpService iservice) {
        this.iservice = iservice;
    }

    @SdkDeprecated
    public CommonOpValidator(IOpService iservice, String entityKey, String operationName) {
        this.iservice = iservice;
        this.entityKey = entityKey;
        this.operationName = operationName;
    }

    @Deprecated
    public CommonOpValidator(IOpService iservice, String entityKey, String operationName, Map<String, Boolean> requestMap) {
        this.iservice = iservice;
        this.entityKey = entityKey;
        this.operationName = operationName;
        this.requestMap = requestMap;
    }

    public CommonOpValidator(IOpService iservice, String entityKey, String operationName, boolean bizLock) {
        this.iservice = iservice;
        this.entityKey = entityKey;
        this.operationName = operationName;
        this.bizLock = bizLock;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Passes the constructor's operation name to the base validator, which is null if a
        // shorter constructor was used.
        this.setOperationName(operationName);
    }

    public void validate() {
        // Bills without an org are skipped here, and also skip the initialization check below.
        Set<Long> orgIdList = Arrays.stream(dataEntities).filter(
                c -> c.getDataEntity().getDynamicObject("org") != null).
                map(c -> c.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // Org pks in this set count as initialized; membership is tested below with the org's pk
        // value.
        Set<Object> isInitOrgSet = SystemStatusCtrolHelper.getSystemStatusControlSet(orgIdList);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            try {
                String pk = info.getPkValue().toString();
                if (requestMap != null) {
                    // Unboxing requires every bill's pk to be a key in requestMap.
                    boolean isLocked = requestMap.get(pk);
                    if (!isLocked) {
                        throw new KDBizException(ResManager.loadKDString("单据已被其他操作锁定。", "CommonOpValidator_0", "fi-cas-opplugin", new Object[0]));

                    }
                } else if (bizLock) {
                    // Only consulted when no request map was given.
                    if (hasLock(pk)) {
                        throw new KDBizException(ResManager.loadKDString("单据已被其他操作锁定。", "CommonOpValidator_0", "fi-cas-opplugin", new Object[0]));
                    }
                }
                String entityName = info.getDynamicObjectType().getName();
                if (entityName.equals("cas_paybill") || entityName.equals("cas_recbill") || entityName.equals("cas_agentpaybill")) {
                    String operateKey = super.getOperateKey();
                    // Applies only to the save and submit operation keys; other operations on
                    // these entities skip the check.
                    if ((operateKey.equals("save") || operateKey.equals("submit")) && info.getDynamicObject("org") != null && !isInitOrgSet.contains(info.getDynamicObject("org").getPkValue())) {
                        throw new KDBizException(ResManager.loadKDString("请前往出纳初始化设置，然后进行当前操作。", "CommonOpValidator_1", "fi-cas-opplugin", new Object[0]));
                    }
                }
                // Reached only when all the shared checks above passed without throwing.
                iservice.validate(info);
            } catch (KDBizException e) {
                // Both exception types get the same handling, so one bill's failure does not stop
                // the others.
                exceptionProcess(dataEntity, e, ErrorLevel.Error);
            } catch (KDException e) {
                exceptionProcess(dataEntity, e, ErrorLevel.Error);
            }
        }
    }

    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        // The message is always added at Error level, and the whole validate result is set
        // unsuccessful.
        addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
        this.getValidateResult().setSuccess(false);
    }

    private boolean hasLock(String pk) {
        String querySQL = "select FID from T_BD_DataLock where FEntityKey = ? and FOperationKey = ? and FObjectID = ? ";
        SqlParameter[] params = new SqlParameter[3];
        // Type code 12 is java.sql.Types.VARCHAR, so all three values are bound as strings.
        params[0] = new SqlParameter(":FEntityKey", 12, entityKey);
        params[1] = new SqlParameter(":FOperationKey", 12, getOperateKey());
        params[2] = new SqlParameter(":FObjectID", 12, pk);
        Boolean result = DB.query(DBRouteConst.cas, querySQL, params, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                boolean found = false;
                // Any matching row for this entity, the current operation key and pk counts as a
                // lock.
                if (rs.next()) {
                    found = true;
                }
                return found;
            }
        });

        return result;
    }

}
