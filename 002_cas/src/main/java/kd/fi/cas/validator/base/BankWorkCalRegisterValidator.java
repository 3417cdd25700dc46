/*
 * Checks a bank work calendar before it is saved, adding errors to each data entity without
 * stopping at the first one. preparePropertys makes sure that the fields validate reads are
 * loaded, including every property of the billvalientry entry. validate then checks three things
 * for each calendar. Its applicable dates must lie inside the chosen work plan's validity period.
 * No other enabled calendar for the same bank category and country may have an overlapping date
 * range. Each bill validation entry must point at fields of the right kind in the chosen entity's
 * metadata.
 */
package kd.fi.cas.validator.base;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Description: 银行工作日历表单验证插件（适用日期，跨行交易类型关联）
 */
public class BankWorkCalRegisterValidator extends AbstractValidator {

    /**
     * 获取验证器所需要用到的BusinessDataServiceHelper的Select，所要检查的字段
     */
    @Override
    public Set<String> preparePropertys() {
        // Starts from the framework's own set so those fields stay loaded. The additions are the
        // fields validate reads, and all billvalientry properties are added so the bve_ values are
        // present on the loaded entity.
        Set<String> selector = super.preparePropertys();
        // 工作日计划
        selector.add("workplan");
        // 开始
        selector.add("startdate");
        // 结束
        selector.add("enddate");
        // 银行类别
        selector.add("bankcg");
        // 国家
        selector.add("country");
        // 单据校验方案
        selector.addAll(EntityPropertyHelper.getEntryPropertys("cas_bank_work_calendar","billvalientry"));
        return selector;
    }

    /**
     * 执行data相应验证逻辑，并添加验证结果
     */
    @Override
    public void validate() {
        // Every check runs for each calendar and errors accumulate, so one save can report several
        // problems.
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 工作日计划
            DynamicObject workPlan = dataEntity.getDynamicObject("workplan");
            // 开始
            Date startDate = dataEntity.getDate("startdate");
            // 结束
            Date endDate = dataEntity.getDate("enddate");
            // 编号
            String number = dataEntity.getString("number");

            // 工作日有效期
            if (EmptyUtil.isNoEmpty(startDate) && EmptyUtil.isNoEmpty(endDate)) {
                // Runs only when both dates are filled. The calendar's range must lie within the
                // work plan's range, with the boundaries allowed. Example: a plan from Jan 1 to
                // Dec 31 and a calendar from Dec 1 to Jan 15 of the next year puts the end after
                // the plan's end, so an error is added.
                Date workPlanStartDate = workPlan.getDate("startdate");
                Date workPlanEndDate = workPlan.getDate("enddate");
                if (startDate.compareTo(workPlanStartDate) < 0 || endDate.compareTo(workPlanEndDate) > 0) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("银行工作日历的适用日期超过已选择的工作日计划的有效期，请重新选择。", "CAS-W-224506", "fi-cas-opplugin"));
                }
            }

            // 银行、国家相同的已启用银行工作日历，适用日期不能交叉
            DynamicObject bankCg = dataEntity.getDynamicObject("bankcg");
            DynamicObject country = dataEntity.getDynamicObject("country");
            // Candidates are other enabled calendars with the same bank category and country. The
            // calendar's own id is excluded so that editing a saved calendar does not clash with
            // itself.
            DynamicObject[] sameBankWorkCalendarList = BusinessDataServiceHelper.load("cas_bank_work_calendar",
                    String.join(",", "name", "number", "startdate", "enddate"),
                    new QFilter[]{new QFilter("bankcg", "=", bankCg.getPkValue()),
                            new QFilter("country", "=", country.getPkValue()),
                            new QFilter("enable", "=", "1"),
                            new QFilter("id", "!=", dataEntity.getLong("id"))});
            // The overlap test is skipped when no candidate exists or when this calendar lacks
            // either date.
            if (EmptyUtil.isNoEmpty(sameBankWorkCalendarList) && startDate != null && endDate != null) {
                //适用日期交叉的相同银行的银行工作日历
                DynamicObject sameDy = Arrays.stream(sameBankWorkCalendarList).filter(sameBankWorkCalendar -> {
                    // This is the standard closed-interval overlap test: ranges overlap unless one
                    // ends before the other starts, and a shared boundary day counts as overlap.
                    // For example, Jan 1–Jan 31 against Jan 31–Feb 28 overlaps. It only runs
                    // when both calendars' dates are filled.
                    return sameBankWorkCalendar.getDate("startdate") != null && sameBankWorkCalendar.getDate("enddate") != null
                            && !startDate.after(sameBankWorkCalendar.getDate("enddate"))
                            && !sameBankWorkCalendar.getDate("startdate").after(endDate);
                }).findAny().orElseGet(() -> null);
                // Only one overlapping calendar, whichever findAny returns, is named in the
                // message, along with the bank category and country names.
                if (EmptyUtil.isNoEmpty(sameDy)) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("已存在当前选择的%1$s的%2$s的银行工作日历：%3$s，请重新选择。",
                                    "BankWorkCalendarSaveValidator_02", "fi-cas-opplugin", new Object[]{bankCg.getString("name"), country.getString("name"), sameDy.getString("name")}));
                }
            }

            //单据校验方案中配置的字段有效性
            DynamicObjectCollection billValidateEntries = dataEntity.getDynamicObjectCollection("billvalientry");
            // Each bill validation entry names a main entity and three field keys in it. Each key
            // is checked against that entity's metadata, and a separate error is added for each
            // bad key.
            if(EmptyUtil.isNoEmpty(billValidateEntries)) {
                for (DynamicObject bvEntry : billValidateEntries) {
                    DynamicObject mainEntity = bvEntry.getDynamicObject("bve_mainentity");
                    // Entries without a main entity are skipped without an error.
                    if(EmptyUtil.isEmpty(mainEntity)){
                        continue;
                    }
                    String entityName = bvEntry.getDynamicObject("bve_mainentity").getString("number");
                    // Field keys are looked up in this entity's property collection, so a key that
                    // is missing or of another property type gets reported.
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);

                    //跨行交易类型唯一字段
                    String crossTranTypeFieldKey = bvEntry.getString("bve_cttypefieldkey");
                    DataEntityPropertyCollection properties = entityType.getProperties();
                    // The cross-transaction type field must exist, be a base data property and
                    // point at the bei_crosstrantype base entity; failing any of the three adds
                    // the error.
                    if (!properties.containsKey(crossTranTypeFieldKey)
                            || !(properties.get(crossTranTypeFieldKey) instanceof BasedataProp)
                            || !StringUtils.equals(((BasedataProp)properties.get(crossTranTypeFieldKey)).getBaseEntityId(),"bei_crosstrantype")){
                        // The message gives the calendar number, the entity's localized display
                        // name and the configured field name.
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。",
                                        "CAS-W-551710", "fi-cas-opplugin", new Object[]{number, entityType.getDisplayName().getLocaleValue(),bvEntry.getString("bve_cttypefieldname")}));
                    }
                    //实例的唯一字段（业务日期）
                    String dateFieldKey = bvEntry.getString("bve_datefieldkey");
                    // The date field only has to exist and be a date property.
                    if (!properties.containsKey(dateFieldKey) || !(properties.get(dateFieldKey) instanceof DateProp)) {
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。",
                                        "CAS-W-551710", "fi-cas-opplugin", new Object[]{number, entityType.getDisplayName().getLocaleValue(),bvEntry.getString("bve_datefieldname")}));
                    }
                    //实例的唯一字段（银行）
                    String bankFieldKey = bvEntry.getString("bve_bankfieldkey");
                    // The bank field must be a base data property, but unlike the
                    // cross-transaction type field, its base entity is not checked.
                    if (!properties.containsKey(bankFieldKey) || !(properties.get(bankFieldKey) instanceof BasedataProp)) {
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("银行工作日历（规则编号：{0}）中{1}单据校验方案中配置的{2}取不到对应值，请检查配置选项并重新配置。",
                                        "CAS-W-551710", "fi-cas-opplugin", new Object[]{number, entityType.getDisplayName().getLocaleValue(),bvEntry.getString("bve_bankfieldname")}));
                    }
                }
            }
        }
    }
}
