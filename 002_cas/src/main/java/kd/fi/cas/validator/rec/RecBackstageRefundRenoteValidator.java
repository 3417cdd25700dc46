/*
 * Checks the operation's option variables, not the bill data, before a refund or renote operation.
 * billType and billId must be non-blank, billType must be cas_paybill or cas_agentpaybill, an
 * agent pay bill also needs entryIds, and operateKey must be refund or renote. The checks run in
 * that order and each stops at its failure, so at most one error is reported, always on the first
 * data entity.
 */
package kd.fi.cas.validator.rec;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 校验操作变量中的单据类型、单据ID、分录ID及操作类型
 */
public class RecBackstageRefundRenoteValidator extends AbstractValidator {

    private static final Set<String> BILL_TYPES = new HashSet<String>() {{
        add("cas_paybill");
        add("cas_agentpaybill");
    }};

    private static final Set<String> OP_TYPES = new HashSet<String>() {{
        add("refund");
        add("renote");
    }};

    @Override
    public void validate() {
        OperateOption option = getOption();
        Map<String, String> variables = option.getVariables();
        // The variables belong to the whole operation, so messages go only to the first entity.
        ExtendedDataEntity dataEntity = getDataEntities()[0];
        String billType = variables.get("billType");
        String billId = variables.get("billId");
        if (StringUtils.isAnyBlank(billType, billId)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("单据类型或单据ID不能为空。", "RecBackstageRefundRenoteValidator_1", "fi-cas-opplugin", new Object[0]));
            return;
        }
        if (!BILL_TYPES.contains(billType)) {
            // The loaded text has a %s placeholder, which String.format fills with billType
            // instead of loadKDString's arguments.
            String msg = ResManager.loadKDString("暂不支持“%s”单据类型。", "RecBackstageRefundRenoteValidator_2", "fi-cas-opplugin", new Object[0]);
            addErrorMessage(dataEntity, String.format(msg, billType));
            return;
        }

        String entryIdsStr = variables.get("entryIds");
        // A pay bill (cas_paybill) may omit entryIds, but an agent pay bill may not.
        if ("cas_agentpaybill".equals(billType) && StringUtils.isBlank(entryIdsStr)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("代发单必须传分录ID。", "RecBackstageRefundRenoteValidator_3", "fi-cas-opplugin", new Object[0]));
            return;
        }

        String operateKey = variables.get("operateKey");
        // A missing operateKey is null and is not in the set, so it fails here as well.
        if (!OP_TYPES.contains(operateKey)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("操作类型有误。", "RecBackstageRefundRenoteValidator_4", "fi-cas-opplugin", new Object[0]));
        }
    }
}
