/*
 * Rejects statements whose business date falls before the start date of the cash start period for
 * the bill's org, and rejects bills whose org has no start period. validate gathers the org ids of
 * all bills and loads their start periods in one PeriodHelper call, then verify checks each bill
 * against that map. The entityKey given at construction picks the level: entryentity checks each
 * entry's bizdate and joins one line per early entry, and anything else checks the header bizdate.
 */
package kd.fi.cas.validator.bankstatement;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 业务日期必须大于或等于“启用期间”的起始日期
 */
public class BizDateValidator extends AbstractValidator {
    /**
     * Null with the no-arg constructor, which makes getVerifyBizDateMsg check the header date.
     */
    private String entityKey;

    public BizDateValidator() {}

    public BizDateValidator(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // A set of ids, so bills sharing an org cause one lookup for that org.
        Set<Long> orgIds = Arrays.asList(dataEntities).stream().map(a -> a.getDataEntity().getLong("org.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> startPeriods = PeriodHelper.getStartPeriods(orgIds);
        for (ExtendedDataEntity data : dataEntities) {
            verify(data, startPeriods);
        }
    }

    /***
     * 校验组织是否有启用期间，以及业务日期是否早于启用期间的起始日期
     * 
     * @param data
     * @param startPeriods
     */
    private void verify(ExtendedDataEntity data, Map<Long, DynamicObject> startPeriods) {
        DynamicObject bill = data.getDataEntity();
        DynamicObject org = bill.getDynamicObject("org");
        // A bill without org uses id 0 as the key; unless the map holds 0, it falls to the
        // no-start-period error with an empty org name.
        Long orgId = org != null ? org.getLong("id") : 0L;
        if (startPeriods.containsKey(orgId)) {
            // 启用期间
            DynamicObject startPeriod = startPeriods.get(orgId);
            // The map may hold the org with a null period; that case gets the same error as an
            // absent org.
            if (startPeriod != null) {
                Date beginDate = startPeriod.getDate("begindate");
                String msg = getVerifyBizDateMsg(beginDate, bill);
                // An empty message means every checked date is on or after the start date.
                if (CasHelper.isNotEmpty(msg)) {
                    this.addErrorMessage(data, msg);
                }
            } else {
                String orgName = org != null ? org.getString("name") : "";
                String msg =
                        String.format(
                                ResManager.loadKDString("组织“%s”没有启用期间，请检查出纳“启用期间设置”。",
                                        "BizDateValidator_0", "fi-cas-opplugin", new Object[] {}),
                                orgName);
                this.addErrorMessage(data, msg);
            }
        } else {
            String orgName = org != null ? org.getString("name") : "";
            String msg = String.format(
                    ResManager.loadKDString("组织“%s”没有启用期间，请检查出纳“启用期间设置”。", "BizDateValidator_0",
                            "fi-cas-opplugin", new Object[] {}),
                    orgName);
            this.addErrorMessage(data, msg);
        }
    }

    private String getVerifyBizDateMsg(Date periodStartDate, DynamicObject bill) {
        String msg = "";
        // Matched ignoring case, so EntryEntity also selects the entry-level check.
        if (CasHelper.isNotEmpty(this.entityKey) && "entryentity".equalsIgnoreCase(this.entityKey)) {
            DynamicObjectCollection entryentities =
                    bill.getDynamicObjectCollection("entryentity");
            StringBuilder msgSb = new StringBuilder();
            if (entryentities != null && entryentities.size() > 0) {
                Iterator<DynamicObject> iterator = entryentities.iterator();
                DynamicObject entrydy = null;
                Date billBizDate;
                while (iterator.hasNext()) {
                    entrydy = iterator.next();
                    billBizDate = entrydy.getDate("bizdate");
                    // before is strict, so a date equal to the period start passes. With entries
                    // seq 1 to 3 where 1 and 3 are earlier, two lines joined by CRLF form one
                    // error.
                    if (billBizDate.before(periodStartDate)) {
                        msgSb.append(String.format(
                                ResManager.loadKDString("第%1$s行：不允许保存启用期间%2$s之前的对账单。",
                                        "BizDateValidator_1", "fi-cas-opplugin", new Object[] {}),
                                entrydy.get("seq"),
                                DateUtils.formatString(periodStartDate, "yyyy-MM-dd"))).append("\r\n");
                    }
                }
                // With no early entry, or no entries at all, msg stays empty and the bill passes.
                if (msgSb.length() > 0) {
                    msg = msgSb.toString();
                }
            }
        } else {
            Date billBizDate = bill.getDate("bizdate");
            if ((billBizDate).before(periodStartDate)) {
                msg = String.format(
                        ResManager.loadKDString("不允许保存启用期间%s之前的对账单。", "BizDateValidator_2",
                                "fi-cas-opplugin", new Object[] {}),
                        DateUtils.formatString(periodStartDate, "yyyy-MM-dd"));
            }
        }
        return msg;
    }

    /**
     * Joins three field names with commas in HashSet iteration order, so their order in the string
     * is not fixed.
     */
    private String getSelectFields() {
        Set<String> selectFields = new HashSet<String>(3);
        selectFields.add("org");
        selectFields.add("periodtype");
        selectFields.add("startperiod");
        return String.join(",", selectFields);
    }
}
