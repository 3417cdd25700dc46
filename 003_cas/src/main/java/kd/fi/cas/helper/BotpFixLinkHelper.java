/*
 * Adds the missing source links to a bill's entry rows. It finds the source table id from the
 * source bill type and entry key, then gives each entry row that has a source entry id but no link
 * row a new row in "<entryKey>_lk". That row gets the table id, the source bill id and the source
 * entry id.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.fi.cas.util.EmptyUtil;

/**
 * 修复分录与源单的关联行(分录_lk)
 */
public class BotpFixLinkHelper {

    /**
     * 为缺少关联行的分录补上与源单分录的关联
     *
     * @param bill           单据
     * @param entryKey       分录标识
     * @param srcBillTypeKey 单据上源单类型字段
     * @param srcBillId      源单id
     * @param srcEntryKey    源单分录标识
     * @param srcEntryIdKey  分录上源单分录id字段
     */
    public void fixRowLink(DynamicObject bill, String entryKey, String srcBillTypeKey, String srcBillId,
                           String srcEntryKey, String srcEntryIdKey) {
        String srcBillType = bill.getString(srcBillTypeKey);
        // Returns without changes when there is no source type or source id; a literal "null"
        // string also counts as no id.
        if (EmptyUtil.isEmpty(srcBillType) || EmptyUtil.isEmpty(srcBillId) || "null".equals(srcBillId)) {
            return;
        }
        // With no source entry key the header table of the source bill type is used, so the link
        // then points at the source header.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcBillType,
                EmptyUtil.isEmpty(srcEntryKey) ? srcBillType : srcEntryKey);
        Long srcTableId = tableDefine.getTableId();
        // For example, entryKey "entry" gives link collection "entry_lk" and link fields
        // "entry_lk_stableid", "entry_lk_sbillid" and "entry_lk_sid".
        String lkEntryKey = entryKey + "_lk";
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            DynamicObjectCollection linkRows = row.getDynamicObjectCollection(lkEntryKey);
            Object srcEntryId = row.get(srcEntryIdKey);
            // Rows that already have a link are left alone, so running this again adds no
            // duplicates. Rows with no source entry id cannot be linked and are skipped.
            if (!linkRows.isEmpty() || EmptyUtil.isEmpty(srcEntryId)) {
                continue;
            }
            // The new row takes its type from the link collection so that it has the link fields
            // set below.
            DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
            linkRows.add(linkRow);
            linkRow.set(lkEntryKey + "_stableid", srcTableId);
            // Both ids are parsed as long values, so a non-numeric id throws
            // NumberFormatException.
            linkRow.set(lkEntryKey + "_sbillid", Long.valueOf(srcBillId));
            linkRow.set(lkEntryKey + "_sid", Long.valueOf(srcEntryId.toString()));
        }
    }
}
