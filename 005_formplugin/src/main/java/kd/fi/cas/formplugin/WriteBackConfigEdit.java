/*
 * This edit plugin runs on a write-back configuration bill. New and copied bills get their number
 * from genNumber. When the target or source entity changes and both are set, the plugin builds the
 * configuration name from their names. Before save, saveandnew or submit, it cancels the operation
 * if two entry rows share the same operation value.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * desc: 反写设置插件
 *
 */
public class WriteBackConfigEdit extends AbstractBillPlugIn {
    /**
     * 新增时自动生成单据编号
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // genNumber supplies the value for new bills.
        getModel().setValue("number", genNumber());
    }

    /**
     * 复制单据时自动生成单据编号
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // The copied number is overwritten so the copy does not keep the source bill's number.
        getModel().setValue("number", genNumber());
    }

    /**
     * 生成单据编号
     * @return
     */
    private String genNumber() {
        return "WBConfig-";
    }

    /**
     * 当目标业务实体或源业务实体变化时，自动生成反写配置名称
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changes to any other field leave the name untouched.
        if ("targetentity".equals(key) || "sourceentity".equals(key)) {
            DynamicObject targetEntity = (DynamicObject) getModel().getValue("targetentity");
            DynamicObject sourceEntity = (DynamicObject) getModel().getValue("sourceentity");
            // The name is only rebuilt once both entities are chosen. Clearing one keeps the
            // previous name.
            if (targetEntity != null && sourceEntity != null) {
                String targetName = targetEntity.getString("name");
                String sourceName = sourceEntity.getString("name");
                // The target name fills the first placeholder and the source name the second.
                String configName = String.format(ResManager.loadKDString("%1$S反写%2$s配置","WriteBackConfigEdit_0","fi-cas-formplugin",new Object[0]), targetName, sourceName);
                getModel().setValue("name", configName);
            }
        }
    }

    /**
     * 保存时，如果分录中操作标识重复，则进行提示
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey) || "saveandnew".equals(operateKey)
                || "submit".equals(operateKey)) {
            DynamicObjectCollection entryList = getModel().getEntryEntity("entry");
            // An empty entry list has nothing to compare, so the operation goes ahead.
            if(entryList.isEmpty()){
                return;
            }
            // Rows are grouped by their operation string. Example: rows "audit", "submit", "audit"
            // give an "audit" group of two.
            Map<String, List<DynamicObject>> operationMap = entryList.stream()
                    .collect(Collectors.groupingBy(e -> e.getString("operation")));
            for (Map.Entry<String, List<DynamicObject>> entry : operationMap.entrySet()) {
                // The first group with more than one row cancels the operation and reports its
                // key, then returns, so only one duplicate is named even if there are several.
                if (entry.getValue() != null && entry.getValue().size() > 1) {
                    args.setCancel(true);
                    String msg = ResManager.loadKDString("保存失败，%s操作标识重复，同一个标识只能有一个。","WriteBackConfigEdit_2", "fi-cas-formplugin",new Object[0]);
                    getView().showTipNotification(String.format(msg, entry.getKey()));
                    return;
                }
            }
        }
    }
}
