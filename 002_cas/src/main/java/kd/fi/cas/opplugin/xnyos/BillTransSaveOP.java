/*
 * Keeps the multi-tenant bill sync settings consistent when they are saved. A validator rejects
 * any setting whose sync bill type and group flag match another saved setting. Before the
 * transaction, the operation keys from the setting, interface and check entries of each bill are
 * merged. They are then added to the bill type's operation business rule set under the rule id
 * "CasBillTrans", loading that set or creating it.
 */
package kd.fi.cas.opplugin.xnyos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 单据同步设置保存插件
 */
public class BillTransSaveOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The check is done per bill against stored records only, so two new bills in one batch
        // with the same type and flag are not compared with each other.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extendedData : this.dataEntities) {
                    DynamicObject dataEntity = extendedData.getDataEntity();
                    String entityNumber = dataEntity.getDynamicObject("transferbilltype").getString("number");
                    boolean isgroup = dataEntity.getBoolean("isgroup");
                    QFilter filters = new QFilter("transferbilltype", "=", entityNumber);
                    filters.and("isgroup", "=", isgroup);
                    // A primary key of 0 marks a bill not yet saved; for saved bills their own
                    // record is excluded so that re-saving a setting does not collide with itself.
                    if (((Long) dataEntity.getPkValue()) != 0) {
                        filters.and("id", "!=", dataEntity.getPkValue());
                    }
                    // Any other cas_billtransset row with the same bill type number and the same
                    // group flag makes this bill fail.
                    boolean isExist = QueryServiceHelper.exists("cas_billtransset", new QFilter[]{filters});
                    if (isExist) {
                        addErrorMessage(extendedData, ResManager.loadKDString("当前同步单据类型下，相同财务中台设置的多租户单据同步设置已存在，请修改。",
                                "BillTransSaveOP_1", "fi-cas-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 汇总设置、接口、校验分录中的操作编码，更新单据类型的操作业务规则设置
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String entityNumber = dataEntity.getDynamicObject("transferbilltype").getString("number");
            DynamicObjectCollection transSettingEntry = dataEntity.getDynamicObjectCollection("transsetentry");
            DynamicObjectCollection transApiEntry = dataEntity.getDynamicObjectCollection("transapientry");
            DynamicObjectCollection transCheckEntry = dataEntity.getDynamicObjectCollection("transcheckentry");
            // Each entry table gives its key column as a set, so duplicate keys within an entry
            // collapse, and the three sets are merged before being written to the rule set.
            Set<String> settingoperation = transSettingEntry.stream().map(t -> t.getString("setkey")).collect(Collectors.toSet());
            Set<String> apioperation = transApiEntry.stream().map(t -> t.getString("apikey")).collect(Collectors.toSet());
            Set<String> checkoperation = transCheckEntry.stream().map(t -> t.getString("checkopkey")).collect(Collectors.toSet());
            settingoperation.addAll(checkoperation);
            settingoperation.addAll(apioperation);
            // Runs once per bill, so a batch holding several settings for one bill type loads and
            // saves that type's rule set once for each.
            addOpBizRuleSet(entityNumber, "CasBillTrans", new ArrayList<>(settingoperation));
        }
    }

    /**
     * Loads the rule set for this bill type and rule id or creates one, adds each key in opKeys
     * not yet present as a new entry row, renumbers seq, and saves.
     */
    private void addOpBizRuleSet(String entityNumber, String opBizRuleId, List<String> opKeys) {
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("objecttype", "=", entityNumber);
        qFilters[1] = new QFilter("opbizrule", "=", opBizRuleId);
        List<DynamicObject> objs = OpBizRuleSetReader.load(qFilters);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_opbizruleset");
        IDataEntityProperty objectTypeIdProp = mainType.findProperty("objecttype_id");
        IDataEntityProperty opBizRuleProp = mainType.findProperty("opbizrule");
        IDataEntityProperty opKeyProp = mainType.findProperty("operationkey");
        EntryProp entryProp = (EntryProp) mainType.findProperty("entryentity");
        EntryType entryType = (EntryType) entryProp.getDynamicCollectionItemPropertyType();
        DynamicProperty property = entryType.getProperty("seq");
        DynamicObject obj;
        // When no rule set exists, a new object is built with only its object type and rule id
        // set, and it gets its entry rows from the loop below.
        if (objs.isEmpty()) {
            obj = new DynamicObject(mainType);
            objectTypeIdProp.setValueFast(obj, entityNumber);
            opBizRuleProp.setValueFast(obj, opBizRuleId);
        } else {
            // Only the first loaded rule set is used if several match.
            obj = objs.get(0);
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) entryProp.getValueFast(obj);
        Set<String> addSet = new HashSet<>(opKeys);
        // Existing rows are never removed; keys already present are dropped from addSet. With rows
        // "save","submit" and opKeys ["submit","audit"], only "audit" is appended.
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject row = rows.get(i);
            String op = (String) opKeyProp.getValueFast(row);
            addSet.remove(op);
        }
        for (String op : addSet) {
            DynamicObject row = new DynamicObject(entryType);
            opKeyProp.setValueFast(row, op);
            rows.add(row);
        }
        // Renumbers rows 1..n in list order and writes seq only where it differs, so the appended
        // "audit" row above gets seq 3.
        for (int seq = 1; seq <= rows.size(); seq++) {
            DynamicObject row = rows.get(seq - 1);
            if (seq != ((Integer) property.getValueFast(row)).intValue()) {
                property.setValueFast(row, seq);
            }
        }
        BusinessDataWriter.save(mainType, new DynamicObject[]{obj});
    }
}
