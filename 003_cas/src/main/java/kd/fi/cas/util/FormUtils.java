/*
 * Finds and removes blank entry rows, either through a form data model or directly on a
 * DynamicObject's entry collection. The model path scans the first non-link entry found by
 * EntityMetadataUtils.getEntryProp, treats a row as empty only when every check field is empty
 * according to CasHelper.isEmpty, and deletes those row indices in one call. The DynamicObject
 * path uses the opposite rule and removes a row as soon as any one check field is empty.
 */
package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.fi.cas.helper.CasHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 表单相关的工具类
 *
 */
public class FormUtils {

    /**
     * 清理空行
     * 
     * @param model
     * @param checkFields
     */
    public static void deleteEmptyRows(IDataModel model, String... checkFields) {
        // getEmptyRows throws when the entity has no entry, so the entry lookup below always finds
        // one here.
        List<Integer> emptyRows = getEmptyRows(model, checkFields);
        if (emptyRows.size() > 0) {
            // 构建要删除分录行数组
            int[] indexs = new int[emptyRows.size()];
            // Indices are copied in ascending row order, as collected by getEmptyRows.
            for (int i = 0; i < indexs.length; i++) {
                indexs[i] = emptyRows.get(i);
            }
            // 删除分录行
            EntryProp pro = EntityMetadataUtils.getEntryProp(model.getDataEntityType());
            // Deletes from the same entry that was scanned, since both steps use getEntryProp.
            model.deleteEntryRows(pro.getName(), indexs);
        }
    }

    /**
     * 获取空行
     * 
     * @param checkFields
     *            定义要检查的字段，如果任何一个字段有值，则表示 该行数据不为空
     * @return
     */
    public static List<Integer> getEmptyRows(IDataModel model, String... checkFields) {
        // With no check fields the list is empty and isRowEmpty throws, but only if the entry has
        // at least one row.
        List<String> checkFieldList = new ArrayList<String>(checkFields.length);
        for (int i = 0; i < checkFields.length; i++) {
            checkFieldList.add(checkFields[i]);
        }
        return getEmptyRows(model, checkFieldList);
    }

    /**
     * 获取空行
     * 
     * @param checkFields
     *            定义要检查的字段，如果任何一个字段有值，则表示 该行数据不为空
     * @return
     */
    public static List<Integer> getEmptyRows(IDataModel model, List<String> checkFields) {
        List<Integer> emptyRows = new ArrayList<Integer>();
        // 获取分录对象
        EntryProp entryProp = EntityMetadataUtils.getEntryProp(model.getDataEntityType());
        if (entryProp != null) {
            int count = model.getEntryRowCount(entryProp.getName());
            // Rows are read by index through the model, from 0 to count - 1.
            for (int i = 0; i < count; i++) {
                if (isRowEmpty(model, i, checkFields)) {
                    emptyRows.add(i);
                }
            }
            return emptyRows;
        } else {
            throw new KDException(
                    new ErrorCode("FormUtilsException", ResManager.loadKDString("实体中没有分录，无法获取空行。", "FormUtils_0", "fi-cas-common", new Object[0])), new Object[0]);
        }
    }

    /**
     * 判断行是否为空
     * 
     * @param checkFields
     *            定义要检查的字段，如果任何一个字段有值，则表示 该行数据不为空
     * @return
     */
    public static boolean isRowEmpty(IDataModel model, int i, List<String> checkFields) {
        // An empty field list is refused, rather than letting every row count as empty.
        if (checkFields == null || checkFields.size() < 1) {
            throw new KDException(new ErrorCode("FormUtilsException", ResManager.loadKDString("请传入需要检验的字段。", "FormUtils_1", "fi-cas-common", new Object[0])), new Object[0]);
        }
        for (String key : checkFields) {
            // Returns false at the first field that has a value, so a row counts as empty only
            // when all listed fields are empty.
            if (!CasHelper.isEmpty(model.getValue(key, i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 清理空行
     * 
     * @param info
     *            目标数据包
     * @param checkFields
     *            定义要检查的字段，如果任何一个字段为空，则删除该行
     */
    @SdkDeprecated
    public static void deleteEmptyRows(DynamicObject info, String entry, String... checkFields) {
        // Here the entry name is passed in, so any entry can be cleaned, not only the one
        // getEntryProp would pick.
        DynamicObjectCollection collection = info.getDynamicObjectCollection(entry);
        Iterator<DynamicObject> iterator = collection.iterator();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            for (String field : checkFields) {
                if (CasHelper.isEmpty(object.get(field))) {
                    // Removing through the iterator lets the loop go on over the remaining rows;
                    // the break stops checking further fields of a row that is already removed.
                    iterator.remove();
                    break;
                }

            }

        }
    }
}
