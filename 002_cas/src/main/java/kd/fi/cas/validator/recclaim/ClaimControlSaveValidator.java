/*
 * Validates saving the claim-control settings. It first checks, once for the whole batch, whether
 * the current user holds the given save permission item on "cas_claimcontrol" in the request's
 * organization. It then walks each entity's "entry" rows. The rows are grouped by core bill type
 * beforehand, so each row can tell whether its type repeats. Each row must have a non-empty,
 * unique core bill type and a non-empty claim dimension. Every failure adds an Error message, and
 * the loops keep going, so one entity can collect several messages.
 */
package kd.fi.cas.validator.recclaim;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.StringUtils;

/**
 * 功能：认领控制设置保存校验器
 */
public class ClaimControlSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(ClaimControlSaveValidator.class);

    @Override
    public void validate() {
        String appId = AppMetadataCache.getAppInfo("cas").getId();
        // App id and organization come from the app cache and the request context, so they are the
        // same for every entity. When the permission is missing, each entity gets the same error,
        // and its entry checks still run.
        boolean currentUserPer = PermissionHelper.checkCurrentUserPermission(appId, RequestContext.get().getOrgId(), "cas_claimcontrol", "0=KX5+QVF5+R");
        for (final ExtendedDataEntity data : this.dataEntities) {
            if (!currentUserPer) {
                String msg = ResManager.loadKDString("无“认领控制设置”的“保存”权限，请联系管理员。", "ClaimBillSaveValidator_12", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            DynamicObject claimConData = data.getDataEntity();
            DynamicObjectCollection entryCol = claimConData.getDynamicObjectCollection("entry");
            // The filter drops empty types, so the map holds only non-empty ones. For example,
            // rows typed A, A, B give A→2 rows and B→1 row. Both A rows later fail the uniqueness
            // check, so two messages are added, one per duplicated row.
            Map<String, List<DynamicObject>> coreBillTypeMap = entryCol.stream()
                    .filter(item -> StringUtils.isNotEmpty(item.getString("corebilltype")))
                    .collect(Collectors.groupingBy(o -> o.getString("corebilltype")));
            for (DynamicObject entry : entryCol) {
                String coreBillType = entry.getString("corebilltype");
                if (CasHelper.isNotEmpty(coreBillType)) {
                    //核心单据类型不唯一
                    List<DynamicObject> list = coreBillTypeMap.get(coreBillType);
                    // The list is null when the stream filter left this type out of the map; the
                    // row is then treated as unique.
                    if (null != list && list.size() > 1) {
                        String msg = ResManager.loadKDString("认领控制面板中核心单据类型不唯一。", "ClaimBillSaveValidator_10", "fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                        // A duplicated row skips the claim-dimension check, so it reports only the
                        // uniqueness error.
                        continue;
                    }
                    //认领维度不能为空
                    String claimDimension = entry.getString("claimdimension");
                    if(StringUtils.isEmpty(claimDimension)) {
                        String msg = ResManager.loadKDString("认领控制面板中认领维度不能为空。", "ClaimBillSaveValidator_11", "fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                }else{
                    // A row whose type CasHelper.isNotEmpty rejects reaches neither the uniqueness
                    // check nor the dimension check.
                    String msg = ResManager.loadKDString("核心单据类型不能为空。", "ClaimBillSaveValidator_13", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
            }
        }
    }

}
