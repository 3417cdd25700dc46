/*
 * Validates payment bills before saving and adjusts some of their fields. The batch's org ids are
 * gathered first, so cashier system-status rows and the business-date period check are each
 * fetched once for the whole batch. Each entity is then checked in turn. A failing check adds an
 * error and skips that entity's remaining checks, except a missing payer org, which throws.
 * Entities that reach the end may have their entrust org cleared and, when pushed from a header,
 * their entry links to the source bill repaired.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.check.CheckPayOrRecPeriodByDate;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.helper.BotpFixLinkHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentSaveNewValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Entities without an org are left out, and the set drops duplicate ids so each org is
        // looked up only once.
        Set<Long> orgIds = Arrays.stream(this.dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org")))
                .map(d -> d.getDataEntity().getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        // The result is keyed by the org id as a string, which is why the lookup inside the loop
        // uses String.valueOf.
        Map<String, DynamicObject> orgCtrlMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
        //校验日期
        Map<Long, Boolean> map = CheckPayOrRecPeriodByDate.checkByBusiness("pay", "C", this.dataEntities);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String srcBillType = info.getString("sourcebilltype");
            DynamicObject org = info.getDynamicObject("org");
            // Base currency is checked first. A bill without it gets only this error and runs none
            // of the later checks.
            if (EmptyUtil.isEmpty(info.getDynamicObject("basecurrency"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("公司本位币不能为空。", "PaymentSaveNewValidator_01", "fi-cas-opplugin", new Object[0]));
                continue;
            }
            if (CasHelper.isEmpty(org)) {
                // Unlike addErrorMessage, throwing here ends the whole validate call, so bills
                // later in the batch are not checked at all.
                throw new KDBizException(ResManager.loadKDString("请填写付款人。", "ReceivingBillSaveValidator_8", "fi-cas-opplugin", new Object[0]));
            }
            //校验日期
            if (!map.isEmpty() && map.containsKey(dataEntity.getDataEntity().getLong("id"))) {
                // The period map is keyed by bill id. A bill missing from it skips the date check,
                // and only a stored false produces the error.
                Boolean check = map.get(dataEntity.getDataEntity().getLong("id"));
                if (!check) {
                    PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
                    addErrorMessage(dataEntity, paymentErrorCode.BIZDATE_BEFORE_CURRENTPERIOD().getMessage());
                    continue;
                }
            }

            long orgId = CasHelper.isEmpty(org) ? 0L : org.getLong("id");

            //源单创建,校验组织是否已完成出纳结算初始化
            if (CasHelper.isNotEmpty(srcBillType)) {
                // Only bills created from a source bill reach this check. The status row must
                // exist and carry a standard currency; if either is missing, initialisation counts
                // as unfinished, and the error names the org by its localized name.
                DynamicObject sysStatusCtrl = orgCtrlMap.get(String.valueOf(orgId));
                if (sysStatusCtrl == null || CasHelper.isEmpty(sysStatusCtrl.getDynamicObject("standardcurrency"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织:%s，请先完成出纳/资金结算初始化设置。", "PaymentSaveImpl_0", "fi-cas-business", new Object[0]), CasHelper.getLocalValue(org, "name")));
                    continue;
                }
            }
            // 委托人与公司相同时清空委托人
            DynamicObject entrustorg = info.getDynamicObject("entrustorg");
            // The comparison is by id, so for example org 100 with entrust org 100 clears the
            // entrust org. This changes the bill being saved rather than only checking it.
            if (CasHelper.isNotEmpty(entrustorg) && CasHelper.isNotEmpty(org) && orgId == entrustorg.getLong("id")) {
                info.set("entrustorg",null);
            }
            if (info.getBoolean("isheadpush")) {
                String srcBillId = info.getString("sourcebillid");
                String srcEntry = info.getString("sourceentry");
                BotpFixLinkHelper botpFixLinkHelper = new BotpFixLinkHelper();
                // Passes the source bill id, the source entry and the row field
                // e_sourcebillentryid to BotpFixLinkHelper, so the links of the "entry" rows can
                // be fixed.
                botpFixLinkHelper.fixRowLink(info, "entry", "sourcebilltype", srcBillId, srcEntry, "e_sourcebillentryid");
            }
        }
    }
}
