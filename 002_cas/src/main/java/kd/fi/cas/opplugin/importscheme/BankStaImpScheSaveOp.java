/*
 * Save plugin for the bank statement import scheme. It makes sure the detail entry's properties
 * are loaded and registers the save validator. Inside the save transaction it rewrites each detail
 * row from the matching row of the two field-setting entries. Both setting entries are indexed by
 * field key, and each detail row is matched on its "billfield". A matched row takes over that
 * setting row's names, columns, description, flags and condition, plus a category of "1" or "2".
 * When the operate option carries isCancle set to "1", the transaction step changes nothing.
 */
package kd.fi.cas.opplugin.importscheme;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.validator.importscheme.BankStaImpScheSaveValidator;

public class BankStaImpScheSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Option variable read in beginOperationTransaction; the value "1" makes the save skip the row
     * rewrite.
     */
    public static final String IS_CANCLE = "isCancle";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without these keys the detail rows would not carry the properties that
        // beginOperationTransaction reads and sets.
        List<String> fieldKeys = e.getFieldKeys();
        //增加明细属性
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_bankstaimpsche", "entryentity"));
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //增加保存校验器
        BankStaImpScheSaveValidator validator = new BankStaImpScheSaveValidator();
        // The validator is bound to the same entity key whose detail properties are loaded above.
        validator.setEntityKey("cas_bankstaimpsche");
        e.addValidator(validator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the exact value "1" skips the rewrite; a missing variable or any other value runs
        // it.
        if (this.operateOption.containsVariable(IS_CANCLE)) {
            String isCancle = this.operateOption.getVariableValue(IS_CANCLE);
            if (isCancle.equals("1")) {
                // 是作废时不进行处理
                return;
            }
        }
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            DynamicObjectCollection entryentity_main = (DynamicObjectCollection) entity.get("entryentity_main");
            // Keyed by the field key; if two main rows share a key, the later row wins. The
            // capacity of 2 is only an initial size.
            Map<String,DynamicObject> mainMap=new HashMap<>(2);
            for(DynamicObject dynamicObject : entryentity_main) {
                mainMap.put(dynamicObject.getString("billfield_main"),dynamicObject);
            }

            DynamicObjectCollection entryentity_second = (DynamicObjectCollection) entity.get("entryentity_second");
            // Built the same way as mainMap but from the second entry, with the later row winning
            // on a duplicate key.
            Map<String,DynamicObject> secondMap=new HashMap<>(2);
            for (DynamicObject dynamicObject : entryentity_second) {
                secondMap.put(dynamicObject.getString("billfield_second"), dynamicObject);
            }
            DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryEntityRow : entryentity) {
                //字段标识(银行对账单)
                String billfield = entryEntityRow.getString("billfield");
                // Main settings take precedence over second ones. A key present in both, for
                // example "amount", is copied from the main row and gets category "1". Rows whose
                // key is in neither map keep their current values.
                if (mainMap.containsKey(billfield)) {
                    DynamicObject dynamicObject_main = mainMap.get(billfield);
                    if (dynamicObject_main != null) {
                        // Ten properties are copied one to one from their "_main" counterparts;
                        // category "1" records that the row was filled from the main entry.
                        entryEntityRow.set("billfield", dynamicObject_main.get("billfield_main"));
                        entryEntityRow.set("billfieldname", dynamicObject_main.get("billfieldname_main"));
                        entryEntityRow.set("columnname", dynamicObject_main.get("columnname_main"));
                        entryEntityRow.set("columnname1", dynamicObject_main.get("columnname1_main"));
                        entryEntityRow.set("columnname2", dynamicObject_main.get("columnname2_main"));
                        entryEntityRow.set("columnname3", dynamicObject_main.get("columnname3_main"));
                        entryEntityRow.set("description", dynamicObject_main.get("description_main"));
                        entryEntityRow.set("mustrecord", dynamicObject_main.get("mustrecord_main"));
                        entryEntityRow.set("isshow", dynamicObject_main.get("isshow_main"));
                        entryEntityRow.set("condition", dynamicObject_main.get("condition_main"));
                        entryEntityRow.set("category", "1");
                    }
                } else if (secondMap.containsKey(billfield)) {
                    DynamicObject dynamicObject_second = secondMap.get(billfield);
                    if (dynamicObject_second != null) {
                        // The same copy from the "_second" counterparts, this time with category
                        // "2".
                        entryEntityRow.set("billfield", dynamicObject_second.get("billfield_second"));
                        entryEntityRow.set("billfieldname", dynamicObject_second.get("billfieldname_second"));
                        entryEntityRow.set("columnname", dynamicObject_second.get("columnname_second"));
                        entryEntityRow.set("columnname1", dynamicObject_second.get("columnname1_second"));
                        entryEntityRow.set("columnname2", dynamicObject_second.get("columnname2_second"));
                        entryEntityRow.set("columnname3", dynamicObject_second.get("columnname3_second"));
                        entryEntityRow.set("description", dynamicObject_second.get("description_second"));
                        entryEntityRow.set("mustrecord", dynamicObject_second.get("mustrecord_second"));
                        entryEntityRow.set("isshow", dynamicObject_second.get("isshow_second"));
                        entryEntityRow.set("condition", dynamicObject_second.get("condition_second"));
                        entryEntityRow.set("category", "2");
                    }

                }
            }
        }
    }
}
