/*
 * Stops payment confirmation of payment bills whose settlement type falls in the draft, cheque or
 * promissory-note category when the bill's org enables that category and the org's cs122 parameter
 * is off. The check runs only when the isfromview option variable is present. It first collects
 * the distinct org ids of the whole batch, so the two parameter lookups happen once per batch
 * rather than once per bill. Each bill then reads its org's values from those maps and maps its
 * settletype to a category key through DraftHelper. When the matching category flag is on,
 * cancelAndWarn adds an error for that bill.
 */
package kd.fi.cas.opplugin.overdraft;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 付款单付款前校验：下推付款申请单是否允许付款方式汇票、支票、本票
 */
public class PaymentPrePayForDraftValidator extends AbstractValidator {

    @Override
    public void validate() {
        boolean isfromview = this.getOption().containsVariable("isfromview");//付款单是否点的付款按钮
        if (!isfromview) {
            return;
        }
        // Duplicates are dropped before the batch queries, so five bills from two orgs give a list
        // of two ids.
        List<Long> orgIdList = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getDynamicObject("org").getLong("id"))
                .distinct().collect(Collectors.toList());
        Map<String, Object> orgIdSysParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "cs122");//付款申请单 结算方式不为“汇票、支票、本票”时，默认按"指定账号付款"
        Map<String, Map<String, Object>> orgIdSysParamCdmMap = SystemParameterHelper.getSystemParamsCdmByOrgIds(orgIdList);//付款申请单 是否使用汇票、支票、本票,是否使用支票付款，是否使用本票付款
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The id is read as a string here because both parameter maps are keyed by strings.
            String orgId = dataEntity.getDynamicObject("org").getString("id");
            // When cs122 is true, every category below passes for bills of this org, whatever the
            // three category flags say.
            boolean selectDraftFlag = SystemParameterHelper.getBoolean(orgIdSysParamMap.get(orgId));
            String settleTypeKey = DraftHelper.getKey(dataEntity.get("settletype"));
            Map<String, Object> currOrgSysParamCdmMap = orgIdSysParamCdmMap.get(orgId);
            boolean isdraft = SystemParameterHelper.getBoolean(currOrgSysParamCdmMap.get("isdraft"));
            boolean ischeck = SystemParameterHelper.getBoolean(currOrgSysParamCdmMap.get("ischeck"));
            boolean ispromissorynote = SystemParameterHelper.getBoolean(currOrgSysParamCdmMap.get("ispromissorynote"));
            // A bill with no category key is not checked at all.
            if (!CasHelper.isEmpty(settleTypeKey)) {
                // Worked case: key "ischeck" with ischeck true and cs122 false gives an error. The
                // same bill with cs122 true passes. A key other than the three cases also passes.
                switch (settleTypeKey) {
                    case "isdraft":
                        if (isdraft && !selectDraftFlag) {//如果未参数设置按指定账号付款
                            String typeName = ResManager.loadKDString("汇票", "DraftHelper_4", "fi-cas-common");
                            cancelAndWarn(extendedDataEntity, dataEntity, typeName);
                        }
                        break;
                    case "ischeck":
                        if (ischeck && !selectDraftFlag) {//如果未参数设置按指定账号付款
                            String typeName = ResManager.loadKDString("支票", "DraftHelper_5", "fi-cas-common");
                            cancelAndWarn(extendedDataEntity, dataEntity, typeName);
                        }
                        break;
                    case "ispromissorynote":
                        if (ispromissorynote && !selectDraftFlag) {//如果未参数设置按指定账号付款
                            String typeName = ResManager.loadKDString("本票", "DraftHelper_6", "fi-cas-common");
                            cancelAndWarn(extendedDataEntity, dataEntity, typeName);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The bill number fills the first slot of the localized template and the localized category
     * name fills the second. The message is recorded at Error level against that one bill, so
     * other bills in the batch are unaffected.
     */
    private void cancelAndWarn(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, String typeName) {
        String msg = String.format(ResManager.loadKDString("%1$s :结算方式类别为%2$s的付款单不支持确认付款", "DraftHelper_7_1",
                "fi-cas-common"), dataEntity.getString("billno"), typeName);
        addMessage(extendedDataEntity, msg, ErrorLevel.Error);
    }
}
