/*
 * Fills in the display data of automatic write-off result bills (cas_autowriteoffresult) that
 * share a given number, then saves them. A first pass over the loaded results reads each result's
 * entry rows. It collects the transaction-detail ids and groups the business bill ids by entity
 * name, and it sets the rule name from the linked matching scheme. Then it loads all transaction
 * details in one batch and the business bills in one batch per entity type. A second pass copies
 * organisation, currency, date, account, number and amount from those loaded objects into the
 * matching rows, and a single save persists everything.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class LoadWriteOffResultDataHelper {
    /**
     * 加载出核销结果单上的流水和业务单据的关键信息
     * @param thisOpnumber 核销结果单编号
     * */
    public static void loadCalResultData(String thisOpnumber) {
        // Only these properties are loaded on each result; they include the rule reference, the
        // rule name and every entry field written back below.
        String strCloum = "smartmatch, ruleentry, rulename,entryentity, entryentity.record, entryentity.org, entryentity.bizdate, entryentity.bankacct, entryentity.num, entryentity.amount, entryentity.payamount, entryentity.billstatus, entryentity.billid, entryentity.billentryid, entryentity.currency";
        QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
        /**
         * 查询出本次操作的单据
         * */
        DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autowriteoffresult", strCloum, new QFilter[]{numberFilter});

        // When no result has this number the method ends here, and nothing is loaded or saved.
        if (!CasHelper.isEmpty(automatchresultsaves) && automatchresultsaves.length > 0) {
            List<String> transDetailIds = new ArrayList<>(automatchresultsaves.length);
            String billEntityFlag = "";
            // Keys are entity names taken from each business row's record field, values are the
            // bill ids to load for that entity; e.g. rows (A, "1"), (A, "2"), (B, "5") give {A=[1,
            // 2], B=[5]}.
            Map<String, List<Long>> bizBillMap = new HashMap<>(automatchresultsaves.length);
            for (DynamicObject automatchresultsave : automatchresultsaves) {
                /**
                 * 流水和业务数据表体
                 * */
                DynamicObjectCollection col = automatchresultsave.getDynamicObjectCollection("entryentity");
                // A row whose record is bei_transdetail_cas is a transaction detail and every
                // other row is a business bill; record is dereferenced, so each row needs a
                // non-null record.
                List<DynamicObject> transDetails = col.stream().filter(o -> o.getString("record").equals("bei_transdetail_cas")).collect(Collectors.toList());
                transDetails.forEach(o -> transDetailIds.add(o.getString("billid")));
                /**
                 * 业务数据
                 * */
                List<DynamicObject> bizDOs = col.stream().filter(o -> !o.getString("record").equals("bei_transdetail_cas")).collect(Collectors.toList());
                for (DynamicObject bizDO : bizDOs) {
                    String payOrRecId = bizDO.getString("billid");
                    billEntityFlag = bizDO.getString("record");
                    List<Long> bizBillIdS = bizBillMap.get(billEntityFlag);
                    if (bizBillIdS == null) {
                        bizBillIdS = new ArrayList<>(10);
                    }
                    // billid is kept as a string on the row, so it is trimmed and parsed; a
                    // non-numeric id throws NumberFormatException.
                    bizBillIdS.add(Long.valueOf(payOrRecId.trim()));
                    bizBillMap.put(billEntityFlag, bizBillIdS);
                }
                /**
                 * 写入核销规则
                 * */
                DynamicObject smartmatch = automatchresultsave.getDynamicObject("smartmatch");
                Long entryId = automatchresultsave.getLong("ruleentry");
                // Resolved from the scheme entry whose primary key equals ruleentry; an empty
                // string is written when the scheme or entry is missing.
                String ruleName = getRuleName(smartmatch, entryId);
                automatchresultsave.set("rulename", ruleName);
            }
            /**
             * 流水
             * */
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
            // One batch load covers the transaction details of all results together, so each id is
            // loaded once per call rather than once per result.
            List<Long> transDetailIdsNew = transDetailIds.stream().map(o -> Long.valueOf(o.trim())).collect(Collectors.toList());
            DynamicObject[] transdetails = BusinessDataServiceHelper.load(transDetailIdsNew.toArray(), type);
            List<DynamicObject> businessDatas = new ArrayList<>(10);
            /**
             * 业务数据
             * */
            Iterator<Map.Entry<String, List<Long>>> iterator = bizBillMap.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, List<Long>> next = iterator.next();
                DynamicObjectType flagType = EntityMetadataCache.getDataEntityType(next.getKey());
                List<Long> bizBIllIdS = next.getValue();
                DynamicObject[] businessDataArr = BusinessDataServiceHelper.load(bizBIllIdS.toArray(), flagType);
                businessDatas.addAll(Arrays.asList(businessDataArr));
            }
            // The second pass runs only after every load, so each row can be matched against the
            // complete set of loaded objects.
            for (DynamicObject automatchresultsave : automatchresultsaves) {
                DynamicObject smartmatch = automatchresultsave.getDynamicObject("smartmatch");
                Long entryId = automatchresultsave.getLong("ruleentry");
                DynamicObject ruleEntity = getRuleEntity(smartmatch, entryId);
                /**
                 * 流水和业务数据表体
                 * */
                DynamicObjectCollection col = automatchresultsave.getDynamicObjectCollection("entryentity");
                List<DynamicObject> transDetails = col.stream().filter(o -> o.getString("record").equals("bei_transdetail_cas")).collect(Collectors.toList());
                List<DynamicObject> bizDOs = col.stream().filter(o -> !o.getString("record").equals("bei_transdetail_cas")).collect(Collectors.toList());
                /**
                 * 回写流水数据
                 * */
                String direction = smartmatch.getString("direction");
                String bizDateProp = smartmatch.getString("bizdateprop");
                String bizAmountProp = smartmatch.getString("bizamountprop");
                String bizCurrencyProp = smartmatch.getString("bizcurrencyprop");
                String bizOrgProp = smartmatch.getString("bizorgprop");
                String bizAcctProp = smartmatch.getString("bizaccountprop");
                // Decides whether business values come from the bill's entry rows or its header;
                // false when the rule entry cannot be found.
                boolean isEntryWriteOff = ruleEntity != null && ruleEntity.getBoolean("e_matchbyentry");
                for (DynamicObject transDetailDO : transDetails) {
                    String transDetailId = transDetailDO.getString("billid");
                    for (DynamicObject bei_transdetail_cas : transdetails) {
                        // Rows hold ids as strings, so the loaded object's primary key is compared
                        // in string form.
                        if (transDetailId.equals(bei_transdetail_cas.getPkValue().toString())) {
                            transDetailDO.set("org", bei_transdetail_cas.getDynamicObject("company").getPkValue());
                            transDetailDO.set("currency", bei_transdetail_cas.getDynamicObject("currency").getPkValue());
                            transDetailDO.set("bizdate", bei_transdetail_cas.get("bizdate"));
                            if (!CasHelper.isEmpty(bei_transdetail_cas.getDynamicObject("accountbank"))) {
                                transDetailDO.set("bankacct", bei_transdetail_cas.getDynamicObject("accountbank").getPkValue());
                            }
                            transDetailDO.set("num", bei_transdetail_cas.getString("billno"));
                            // Transaction-detail rows carry no bill status, so the field is
                            // cleared.
                            transDetailDO.set("billstatus", null);
                            // Direction "rec" takes the credit amount; any other direction takes
                            // the debit amount.
                            transDetailDO.set("amount", "rec".equals(direction) ? bei_transdetail_cas.get("creditamount") : bei_transdetail_cas.get("debitamount"));
                        }
                    }
                }
                /**
                 * 回写业务数据
                 * */
                for (DynamicObject businessData : businessDatas) {
                    for (DynamicObject bizDO : bizDOs) {
                        String payOrRecId = bizDO.getString("billid");
                        if (payOrRecId.equals(businessData.getPkValue().toString())) {
                            bizDO.set("num", businessData.getString("billno"));
                            // The scheme's property names choose the source field of each value;
                            // reference fields pass isId true so that the primary key is stored
                            // rather than the object.
                            bizDO.set("bizdate", getBizBillValue(bizDateProp, bizDO, businessData, isEntryWriteOff, false));
                            bizDO.set("amount", getBizBillValue(bizAmountProp, bizDO, businessData, isEntryWriteOff, false));
                            bizDO.set("currency", getBizBillValue(bizCurrencyProp, bizDO, businessData, isEntryWriteOff, true));
                            bizDO.set("org", getBizBillValue(bizOrgProp, bizDO, businessData, isEntryWriteOff, true));
                            bizDO.set("bankacct", getBizBillValue(bizAcctProp, bizDO, businessData, isEntryWriteOff, true));
                        }
                    }
                }
            }
            // One save persists the rule names and the filled rows of all results.
            SaveServiceHelper.save(automatchresultsaves);
        }
    }

    /**
     * Linear search of the scheme's entries by primary key; returns "" when no entry matches or
     * either argument is empty.
     */
    private static String getRuleName(DynamicObject smartmatch, Long entryId) {
        String ruleName = "";
        if (CasHelper.isNotEmpty(smartmatch) && CasHelper.isNotEmpty(entryId)) {
            DynamicObjectCollection entryentity = smartmatch.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                if (entryId.compareTo((Long)dynamicObject.getPkValue()) == 0) {
                    ruleName = dynamicObject.getString("e_rulesname");
                    break;
                }
            }
        }
        return ruleName;
    }

    /**
     * Same lookup as getRuleName, but it returns the entry itself, or null when none matches.
     */
    private static DynamicObject getRuleEntity(DynamicObject smartMatch, Long entryId) {
        DynamicObject result = null;
        if (CasHelper.isNotEmpty(smartMatch) && CasHelper.isNotEmpty(entryId)) {
            DynamicObjectCollection entryentity = smartMatch.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                if (entryId.compareTo((Long)dynamicObject.getPkValue()) == 0) {
                    result = dynamicObject;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Example: for bizField "entry.amount" with isEntryWriteOff true and row billentryid "123",
     * the method finds the entry row with id 123 in the bill's "entry" collection and returns its
     * "amount". A header field, or non-entry matching, reads bizField directly from the bill. It
     * returns null when the entry id is blank or no entry row matches.
     */
    private static Object getBizBillValue(String bizField, DynamicObject recordBusinessData, DynamicObject businessData, boolean isEntryWriteOff, boolean isId) {
        //分录核销，且条件字段为分录字段，获取分录关键字段
        if (isEntryWriteOff && bizField.contains(".")) {
            String billEntryId = recordBusinessData.getString("billentryid");
            if (StringUtils.isNotEmpty(billEntryId)) {
                // Only the first two segments are used: the entry collection name and the field
                // inside it.
                String[] split = bizField.split("\\.");
                DynamicObjectCollection billEntryColl = businessData.getDynamicObjectCollection(split[0]);
                Optional<DynamicObject> dynamicObjectOptional = billEntryColl.stream().filter(item -> Long.valueOf(billEntryId).equals(item.getLong("id"))).findFirst();
                if (dynamicObjectOptional.isPresent()) {
                    if (isId) {
                        // For reference fields it returns the primary key, or null when the
                        // reference is empty.
                        return EmptyUtil.isEmpty(dynamicObjectOptional.get().getDynamicObject(split[1])) ? null : dynamicObjectOptional.get().getDynamicObject(split[1]).getPkValue();
                    } else {
                        return dynamicObjectOptional.get().get(split[1]);
                    }
                }
            }
        } else {
            // 非分录核销 或者 条件字段为头字段，获取头关键字段
            if (isId) {
                return EmptyUtil.isEmpty(businessData.getDynamicObject(bizField)) ? null : businessData.getDynamicObject(bizField).getPkValue();
            } else {
                return businessData.get(bizField);
            }
        }
        return null;
    }
}
