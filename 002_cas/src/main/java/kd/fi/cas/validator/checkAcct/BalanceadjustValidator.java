/*
 * Checks whether balance adjustment bills may be generated. Each entity collects one message per
 * problem found. Bank account, currency, end date and organization must be filled in. The
 * organization must have finished cash initialization unless the option carries a "billstatus"
 * variable. No bill for the same organization, account and currency may be dated after the end
 * date. The account's opening date must not be after the end date, unless the "finishinit" option
 * variable is "true". Messages about later bills go through addSelfMessage, which adds the account
 * number and currency name when the batch holds more than one entity.
 */
package kd.fi.cas.validator.checkAcct;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidataErrorCode;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 余额调节表生成条件校验
 */
public class BalanceadjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each entity is a balance adjustment bill; every missing field gets its own message, so
        // one entity can collect several.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();// 余额调节表
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject accountBank = info.getDynamicObject("bankaccount");
            DynamicObject currency = info.getDynamicObject("currency");

            Date endDate = info.getDate("bizdate");
            // 表单必录字段
            if (accountBank == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("请填写银行账户。",
                        "BalanceadjustValidator_1", "fi-cas-formplugin"));
            }
            if (currency == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("币种不能为空。",
                        "BalanceadjustValidator_2", "fi-cas-formplugin"));
            }
            if (endDate == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("结束日期不能为空！",
                        "BalanceadjustValidator_3", "fi-cas-formplugin"));
            }

            // initObj stays null when no organization is given, which makes the initialization
            // check below fail unless "billstatus" is present.
            DynamicObject initObj = null;
            // 查询组织的出纳初始化信息
            Long orgId = null;
            if (org == null) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("请填写组织。", "BalanceadjustValidator_0",
                                "fi-cas-formplugin"));
            } else {
                orgId = org.getLong("id");
                initObj = SystemStatusCtrolHelper.loadCashMgtInit(orgId);
            }
            // 无 billstatus 变量时，要求组织已结束初始化
            if (!this.getOption().getVariables().containsKey("billstatus")
                    && (initObj == null || !initObj.getBoolean("isfinishinit"))) {
                // This check runs even when the organization is missing, so an entity without an
                // organization gets both the missing-organization message and this one, unless
                // "billstatus" is set.
                this.addMessage(dataEntity,
                                ResManager.loadKDString("组织未结束出纳应用或资金结算应用的初始化，不允许生成余额调节表。",
                                                "BalanceadjustValidator_2", "fi-cas-opplugin"));
            }

            // The later-bill query runs only when the organization, its initialization record, the
            // account and the currency are all present. Otherwise there is nothing to filter on,
            // and the earlier messages already cover the gap.
            if (initObj != null && org != null && accountBank != null && currency != null) {
                // 若存在大于最大截止时间的调节表，停止生成
                QFilter commFilter = new QFilter("org", "=", org.getPkValue());
                commFilter.and(new QFilter("bankaccount", "=", accountBank.getPkValue()));
                commFilter.and(new QFilter("currency", "=", currency.getPkValue()));
                // The comparison is strictly greater than, so a bill dated exactly on the end date
                // does not stop generation.
                QFilter laterDateFilter = new QFilter("bizdate", ">", DateUtils.getDataFormat(endDate, false));
                boolean exsitLargerDateBalance = QueryServiceHelper.exists("cas_balanceadjust", new QFilter[]{commFilter, laterDateFilter});
                if (exsitLargerDateBalance) {
                    String dateStr = DateUtils.formatString(endDate, "yyyy-MM-dd");
                    String error = String.format(ResManager.loadKDString("生成失败。系统中已存在%1$s之后的余额调节表，如需继续，请将%2$s之后的余额调节表删除后再进行操作。",
                            "BalanceadjustValidator_5", "fi-cas-opplugin"), dateStr, dateStr);
                    // addSelfMessage is used instead of addMessage so that, in a batch, the user
                    // can tell which account and currency failed.
                    addSelfMessage(dataEntity, error, accountBank, currency);
                }
            }

            if (accountBank != null && endDate != null) {
                // The opening date is read from the referenced bank account record, not from the
                // bill itself.
                Date acctOpDate = accountBank.getDate("opendate");
                // 开户日期晚于截止日期时不生成余额调节表
                boolean checked = acctOpDate.getTime() > endDate.getTime();

                // Only the value "true", in any letter case, turns the check off. A missing
                // variable or any other value keeps the comparison.
                if (this.getOption().containsVariable("finishinit")) {
                    String finishInit = this.getOption().getVariables().get("finishinit");
                    if ("true".equalsIgnoreCase(finishInit)) {
                        // 结束初始化时不校验开户日期
                        checked = Boolean.FALSE;
                    }
                }
                if (checked) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("银行账户“%1$s”的开户日期晚于本次生成余额调节表的截止日期，不生成余额调节表。",
                                    "CAS-E-472048", "fi-cas-opplugin"), accountBank.getString("number")));
                }
            }
        }
    }

    /**
     * 添加自定义错误信息，多条数据时在信息前加上银行账号和币种
     */
    private void addSelfMessage(ExtendedDataEntity dataEntity, String error,
                                DynamicObject accountBank, DynamicObject currency) {
        // 构建错误消息 银行账号（币种）：message
        String content = String.format(
                ResManager.loadKDString("%1$s(%2$s)：%3$s", "BalanceadjustValidator_6", "fi-cas-opplugin"),
                accountBank.getString("number"), currency.getString("name"), error);
        // With one entity or none in the validation context, the plain message is kept. For
        // example, a batch of three gets "number(currency name)：message", while a single bill gets
        // just the message.
        if (this.getValidateContext().getDataEntityLength() <= 1) {
            // 单条数据时直接使用原始错误信息
            content = error;
        }
        Object pkId = dataEntity.getBillPkId();
        int dataIndex = dataEntity.getDataEntityIndex();
        String title = this.getOperationName();

        // If the entity already carries a validation error code, the AttTimeout code is used.
        // Otherwise the fixed "errorcode_001" is used.
        String errorCode =
                StringUtils.isNotBlank(dataEntity.getValidataErrorCode()) ? ValidataErrorCode.AttTimeout.getCode()
                        : "errorcode_001";
        // The error info takes the entity's bill id, data index and row index, with the operation
        // name as its title and the validator's own error level.
        ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, dataEntity.getRowIndex(), errorCode,
                title, content, this.errorLevel);
        info.setEntityKey(this.getEntityKey());
        info.setSubRowIndex(dataEntity.getSubRowIndex());

        info.setSubRowIndex(dataEntity.getSubRowIndex());
        // The error is added straight to validateResult, which is how addMessage is bypassed to
        // control the code and title.
        this.validateResult.addErrorInfo(info);
    }

}
