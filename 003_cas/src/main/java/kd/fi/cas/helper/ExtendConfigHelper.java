/*
 * Reads switches stored as records of the "cas_extend_config" entity, looked up by number among
 * enabled records through a cached single-record load. Each boolean switch is on only when its
 * record exists and its configvalue is exactly the text "true"; a missing or disabled record means
 * off. bookBySettleType instead reads configvalue as a JSON set of settlement types that are not
 * booked. The string constants are the record numbers passed to getExtendConfig.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class ExtendConfigHelper {

    //支出单核销时允许改变消费者
    public static final String CONFIG_WRITEBACK_PAY = "fi.cas.writeback.payconsumer";
    /**无需业务签名**/
    public static final String CONFIG_PASSCA = "fi.cas.pass.ca";
    /**收付款单关联认领单时按含税价控制认领余额 */
    public static final String CONFIG_FILTER_CLAIMBILL = "fi.cas.filter.claimbill";
    /**收付款单关联认领单（收款单、付款单、应收付认领单、付款认领单）时按含税价控制认领余额 */
    public static final String CONFIG_FILTER_CLAIMBILL_V2 = "fi.cas.filter.claimbill.v2";
    /**收款单关联认领单时按含税价控制认领余额 */
    public static final String CONFIG_FILTER_RECBILL = "fi.cas.filter.recbill";
    /**
     * Record number read by isInitOnlySet.
     */
    public static final String CONFIG_INIT_ONLYSET = "fi.cas.init.onlyset";
    /**
     * Record number read by useBalanceModel.
     */
    public static final String CONFIG_BALANCE_MODEL = "fi.cas.model.balance";
    /**
     * 不记日记账的结算方式
     */
    public static final String CONFIG_JOURNAL_NOBOOK = "fi.cas.journal.nobook";
    /**跳过启用数据检查的开关**/
    public static final String CONFIG_SKIP_ENABLE_DATA_CHECK = "fi.cas.agent.basedata.enable.skip";

    public static final String CONFIG_CHECKRESULT_OUTTIME="CheckResultOutTime";

    /**关联付款申请单时，带出单据头的收款人信息到收付款单单据头的开关，为true时才带出 **/
    public static final String CONFIG_FILTER_PAYBILL_PAYEEBANKINFO= "fi.cas.filter.paybill.payeebankinfo";
    /**
     * 部分认领确认时，认领单只修改对应行（认领id、认领行id、认领金额等）
     * false时，认领单修改全部行
     */
    public static final String CONFIG_CLAIM_CONFIRM_CONSISTENT = "fi.cas.claim.part.confirm.consistent";

    /**
     * 查询已启用的扩展配置
     * @param id 配置项
     * @return 扩展配置，不存在时为null
     */
    public static DynamicObject getExtendConfig(String id) {
        // Both filters must match: the record's number equals id and its enable flag is "1"; only
        // configvalue is loaded, and null comes back when no such record exists.
        QFilter payWriteNumber = new QFilter("number", "=", id);
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject payWriteConfig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue",
                new QFilter[]{payWriteNumber, enable});
        return payWriteConfig;
    }

    public static boolean isEnableByExtendConfig(String id) {
        DynamicObject config = ExtendConfigHelper.getExtendConfig(id);
        // The comparison is case-sensitive, so "TRUE" or "1" counts as off.
        return config != null && "true".equals(config.getString("configvalue"));
    }

    /**
     * 无条件跳过校验 跳过业务签名校验
     *
     * @return true 不校验，false 校验
     */
    public static boolean isPassCa() {
        DynamicObject config = getExtendConfig(CONFIG_PASSCA);
        return config != null && "true".equals(config.getString("configvalue"));
    }

    /**
     * 无条件启用新结算方案
     *
     * @return true 使用，false 不使用
     */
    public static boolean useBalanceModel() {
        DynamicObject config = getExtendConfig(CONFIG_BALANCE_MODEL);
        return config != null && "true".equals(config.getString("configvalue"));
    }

    @SdkDeprecated
    public static boolean isInitOnlySet() {
        DynamicObject config = getExtendConfig(CONFIG_INIT_ONLYSET);
        return config != null && "true".equals(config.getString("configvalue"));
    }

    /**
     * 是否按结算方式记日记账，返回true,按结算方式记日记账，false不按结算方式记日记账
     */
    public static boolean bookBySettleType(String settleType) {
        // Without a record or with an empty value the set stays empty, so every settlement type is
        // booked.
        Set<String> configSet = new HashSet(10);
        DynamicObject config = getExtendConfig(CONFIG_JOURNAL_NOBOOK);
        if (config != null && StringUtils.isNotEmpty(config.getString("configvalue"))) {
            // configvalue must be a JSON array; with ["A","B"] the types "A" and "B" return false.
            // fastjson keeps JSON element types, so numbers in the array will not match a String
            // settleType.
            configSet = JSON.parseObject(config.getString("configvalue"), Set.class);
        }
        return !configSet.contains(settleType);
    }

    /**
     * 是否跳过启用数据检查
     *
     * @return true 跳过启用数据检查，false 不跳过启用数据检查
     */
    public static boolean skipEnableDataCheck() {
        DynamicObject config = getExtendConfig(CONFIG_SKIP_ENABLE_DATA_CHECK);
        return config != null && "true".equals(config.getString("configvalue"));
    }

    /**
     * 部分认领确认时，认领单只修改对应行（认领id、认领行id、认领金额等）
     *
     * @return true 修改对应行，false 修改整单
     */
    public static boolean claimConfirmConsistent() {
        DynamicObject config = getExtendConfig(CONFIG_CLAIM_CONFIRM_CONSISTENT);
        return config != null && "true".equals(config.getString("configvalue"));
    }

}
