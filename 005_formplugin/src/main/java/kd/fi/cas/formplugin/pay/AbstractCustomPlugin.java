/*
 * Shapes a bill's fields from a cross-transaction type record. Subclasses supply the entry key,
 * entity key, controlling field key and a change hook. When the controlling field changes or data
 * is bound, setFieldStyle reloads the full type record. For each configured field that exists on
 * the entity, it sets visibility, rebuilds combo items, and either fills defaults or clears hidden
 * values. afterAddRow applies the same defaults to rows added to the configured entry, and
 * getAllProps says from metadata whether a field sits on the head or an entry. F7 listeners for
 * payeeuse and the bank lookup narrow lists by the type's country when iscrosspay is set.
 */
package kd.fi.cas.formplugin.pay;

import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.util.EmptyUtil;

public abstract class AbstractCustomPlugin extends AbstractFormPlugin implements ClickListener {

    // 收款行及费用相关字段：字段隐藏时不清空其值
    private String[] recInfoFileds = new String[]{"recemail", "reccountry", "recprovince", "reccity",
            "recbankaddress", "recswiftcode", "recroutingnum", "recothercode", "recaddress", "feeactbank", "feecurrency",
            "branchcode"};

    /**
     * Key of the entry collection whose rows receive defaults or clearing in setDefaultValue,
     * setValue and afterAddRow.
     */
    public abstract String getEntryName();

    /**
     * Entity key used to read metadata for field location, boolean, decimal and text-length
     * checks.
     */
    public abstract String getEntityName();

    /**
     * Key of the head field holding the cross-transaction type; a change to it restyles the form.
     */
    public abstract String getControlFeild();

    /**
     * Hook run right after setFieldStyle(true) whenever the controlling field changes.
     */
    public abstract void changedAction();

    @Override
    public void registerListener(EventObject e) {
        // branchcode is made clickable so click() can open the bank F7; the payeeuse listener is
        // attached once at registration.
        this.addClickListeners(new String[]{"branchcode"});
        initF7();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first ChangeData is read, so for a multi-row change only the first row's new
        // value feeds the bcbebankid case.
        Object newValue = changeData[0].getNewValue();
        if (getControlFeild().equals(key)) {
            // A change of type resets defaults (true) before the subclass hook runs, so the hook
            // sees restyled fields.
            setFieldStyle(true);
            changedAction();
        }
        switch (key) {
            case "bcbebankid":
                DynamicObject beBank = (DynamicObject) newValue;
                if (EmptyUtil.isNoEmpty(beBank)) {
                    // branchcode is written inside beginInit/endInit so it does not fire its own
                    // change handling; updateView then pushes the value to the client.
                    getModel().beginInit();
                    this.getModel().setValue("branchcode", beBank.getString("branchcode"));
                    getModel().endInit();
                    this.getView().updateView("branchcode");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // New bills get defaults applied; bills loaded from the database only get visibility and
        // combo items, keeping their stored values.
        setFieldStyle(!getModel().getDataEntity().getDataEntityState().getFromDatabase());
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The key is lowercased so control keys match the case labels regardless of case.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "branchcode":
                clickBranchCode();
                break;
            default:
                break;
        }
    }

    public void setFieldStyle(boolean resetDefaultValue) {
        IDataModel model = getModel();
        IFormView view = getView();
        //get crosstrantype
        DynamicObject crossTranType = model.getDataEntity().getDynamicObject(getControlFeild());
        // With no type selected nothing changes, so fields keep their current visibility and
        // values.
        if (null == crossTranType) {
            return;
        }
        //get entity filed，不过滤自定义，一直变更，这里只是用来确定字段在什么位置（head还是body），已经字段是否存在。也可以缓存起来，只需要初始化调用一次。
        Map<String, String> allProps = this.getAllProps();
        //load fulldata
        crossTranType = BusinessDataServiceHelper.loadSingle(crossTranType.getPkValue(), "bei_crosstrantype");
        DynamicObjectCollection entrys = crossTranType.getDynamicObjectCollection("entry");
        List<String> proxyBeBankFields = Arrays.asList(PaymentBillPluginHelper.proxyBeBankFields);
        Map<String, Boolean> proxyBeBankFieldVis = new HashMap<>();
        for (DynamicObject crossField : entrys) {
            String fieldName = crossField.getString("fieldkey");
            //查询此字段在泛结构中的位置，如果工据没有此字段，是无法定位的，fieldArea为空，下面无法处理。
            String fieldArea = allProps.get(fieldName);
            if (StringUtil.isEmptyString(fieldArea)) {
                //此单据没有此字段
                continue;
            }
            // allProps holds only "entry" or "head" here, so any non-entry field is treated as a
            // head field.
            boolean isEntryFeild = fieldArea.equals("entry");
            boolean isVisible = crossField.getBoolean("issee");
            view.setVisible(isVisible, fieldName);
            if (proxyBeBankFields.contains(fieldName)) {
                proxyBeBankFieldVis.put(fieldName, isVisible);
            }
            if (isVisible) {
                Control fieldControl = getControl(fieldName);
                //处理下下拉
                Object defaultValue = crossField.getString("defaultvalue");
                if (fieldControl instanceof ComboEdit) {
                    ComboEdit fieldCombox = (ComboEdit) fieldControl;
                    //下拉组装
                    String limitValue = crossField.getString("comboxvalue");
                    String virtValue = null;
                    // Virtual values restrict the combo only when islimitvalue is set; otherwise
                    // every configured item is offered.
                    if (crossField.getBoolean("islimitvalue")) {
                        virtValue = crossField.getString("virtualvalue");
                    }
                    List<ComboItem> conboxItems = this.buildCombox(fieldName, limitValue, virtValue);
                    fieldCombox.setComboItems(conboxItems);
                } else if (fieldControl instanceof BasedataEdit) {
                    defaultValue = crossField.getString("defaultvalueid");
                }
                // 设置默认值（如果不是合法数据值，则复制为默认值）
                if (resetDefaultValue) {
                    // Only existing values that are empty or outside the allowed list are
                    // replaced; legal values stay unless boolean or decimal rules below apply.
                    setDefaultValue(defaultValue, isEntryFeild, fieldName, crossField);
                }
            } else {
                // 如果字段隐藏，则重置默认值为空。但是不清除收款行相关字段值，便于恢复之前之前的值
                List<String> recInfoFiledls = Arrays.asList(recInfoFileds);
                // Hidden fields other than recInfoFileds are cleared on the head or on every row
                // of the configured entry.
                if (!recInfoFiledls.contains(fieldName)) {
                    setValue(null, isEntryFeild, fieldName);
                }
            }
        }
        // The map holds only proxy bank fields listed in the type and present on the entity, and
        // is rewritten as JSON on each call.
        getPageCache().put("proxyBeBankFieldVisible", SerializationUtils.toJsonString(proxyBeBankFieldVis));
    }

    /**
     * 处理分录增行入收款行分录填充默认值
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        //get entity filied
        Map<String, String> allProps = this.getAllProps();
        //get crosstrantype
        DynamicObject crossTranType = getModel().getDataEntity().getDynamicObject(getControlFeild());
        if (null == crossTranType) {
            return;
        }
        //load fulldata
        crossTranType = BusinessDataServiceHelper.loadSingle(crossTranType.getPkValue(), "bei_crosstrantype");
        DynamicObjectCollection entrys = crossTranType.getDynamicObjectCollection("entry");
        Map<String, DynamicObject> crossFieldMap = new HashMap<>();
        for (DynamicObject field : entrys) {
            crossFieldMap.put(field.getString("fieldkey"), field);
        }
        //处理分录
        for (Map.Entry<String, String> prop : allProps.entrySet()) {
            // allProps marks fields of every entry as "entry", so the name check below restricts
            // defaults to the configured entry.
            if (prop.getValue().equals("entry")) {
                String fieldName = prop.getKey();
                DynamicObject crossField = crossFieldMap.get(fieldName);
                if (crossField != null && crossField.getBoolean("issee")) {
                    Control fieldControl = getControl(fieldName);
                    Object defaultValue = crossField.getString("defaultvalue");
                    if (fieldControl instanceof BasedataEdit) {
                        defaultValue = crossField.getString("defaultvalueid");
                    }
                    // 设置默认值（仅新增行）
                    if (!getEntryName().equals(e.getEntryProp().getName())) {
                        continue;
                    }
                    for (RowDataEntity row : e.getRowDataEntities()) {
                        Object fieldValue = row.getDataEntity().get(fieldName);
                        // isEmpty never treats false as empty, so for boolean fields a non-empty
                        // default is always applied through the third clause.
                        if (isEmpty(fieldValue) || !isLegalValue(fieldValue, fieldName, crossField) || (isBooleanProp(fieldName) && EmptyUtil.isNoEmpty(defaultValue))) {
                            getModel().setValue(fieldName, defaultValue, row.getRowIndex());
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置默认值（如果不是合法数据值，则复制为默认值）
     * @param defaultValue
     * @param isEntryFeild
     * @param fieldName
     * @param entry
     */
    private void setDefaultValue(Object defaultValue, boolean isEntryFeild, String fieldName, DynamicObject entry) {
        IDataModel model = getModel();
        // Entry fields are checked row by row across the whole configured entry. An empty entry is
        // left untouched.
        if (isEntryFeild) {
            DynamicObjectCollection entryEntity = model.getEntryEntity(getEntryName());
            if (!CollectionUtils.isEmpty(entryEntity)) {
                int len = entryEntity.size();
                for (int i = 0; i < len; i++) {
                    Object fieldValue = entryEntity.get(i).get(fieldName);
                    boolean isBoolean = isBooleanProp(fieldName);
                    //非法值
                    if (isEmpty(fieldValue) || !isLegalValue(fieldValue, fieldName, entry) || (isBoolean && EmptyUtil.isNoEmpty(defaultValue))) {
                        model.setValue(fieldName, defaultValue, i);
                    }
                }
            }
        } else {
            Object fieldValue = model.getValue(fieldName);
            boolean isBoolean = isBooleanProp(fieldName);
            if (isEmpty(fieldValue) || !isLegalValue(fieldValue, fieldName, entry) || (isBoolean && EmptyUtil.isNoEmpty(defaultValue))) {
                // Only head values are trimmed by valueDataFormat before being set.
                defaultValue = this.valueDataFormat(fieldName, defaultValue);
                model.setValue(fieldName, defaultValue);
            } else if (isDecimalProp(fieldName) && EmptyUtil.isNoEmpty(defaultValue)) {
                // A decimal head field that already holds a legal value is still overwritten by a
                // non-empty default. For example, default "0.5" becomes BigDecimal 0.5, and a
                // non-numeric default throws NumberFormatException.
                model.setValue(fieldName, new BigDecimal(defaultValue.toString()));
            }
        }
    }

    /**
     * 数据值格式化（主要针对文本类型的字段）
     * @param fieldName 字段名
     * @param defaultValue 字段值
     * @return 返回格式化后的值
     */
    protected Object valueDataFormat(String fieldName, Object defaultValue) {
        // Empty defaults are returned unchanged.
        if (EmptyUtil.isEmpty(defaultValue)) {
            return defaultValue;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityName());
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        IDataEntityProperty property = allFields.get(fieldName);
        if (property instanceof TextProp) {
            int maxLength = ((TextProp) property).getMaxLenth();
            // A maximum length of zero or less means no limit. With a maximum of 10, a
            // 12-character default is cut to its first 10 characters.
            if (maxLength > 0 && defaultValue.toString().length() > maxLength) {
                return defaultValue.toString().substring(0, maxLength);
            }
        }
        return defaultValue;
    }

    /**
     * 是否是布尔类型字段
     * @param fieldName
     * @return
     */
    protected boolean isBooleanProp(String fieldName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityName());
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        IDataEntityProperty property = allFields.get(fieldName);
        // A field unknown to the entity gives null, so the result is false.
        return property instanceof BooleanProp;
    }

    /**
     * 是否是数字类型字段
     * @param fieldName
     * @return
     */
    protected boolean isDecimalProp(String fieldName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityName());
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        IDataEntityProperty property = allFields.get(fieldName);
        return property instanceof DecimalProp;
    }

    /**
     * 设置值
     * 
     * @param value
     * @param isEntryFeild
     * @param fieldName
     */
    private void setValue(Object value, boolean isEntryFeild, String fieldName) {
        IDataModel model = getModel();
        if (isEntryFeild) {
            DynamicObjectCollection entryEntity = model.getEntryEntity(getEntryName());
            if (!CollectionUtils.isEmpty(entryEntity)) {
                int len = entryEntity.size();
                for (int i = 0; i < len; i++) {
                    // The same value is written to every row of the configured entry.
                    model.setValue(fieldName, value, i);
                }
            }
        } else {
            model.setValue(fieldName, value);
        }
    }

    /**
     * 判断取值确定是否是合法值
     * @param value
     * @param fieldName
     * @param entry
     * @return
     */
    private boolean isLegalValue(Object value, String fieldName, DynamicObject entry) {
        Control feildControl = getControl(fieldName);
        boolean isLimit = entry.getBoolean("islimitvalue");
        // Only combo fields with islimitvalue are restricted; every other control counts as legal.
        if (feildControl instanceof ComboEdit && isLimit) {
            String virtValue = entry.getString("virtualvalue");
            List<?> virtValues = CollectionUtils.arrayToList(virtValue.split(","));
            // Matching is exact against the comma-split virtualvalue with no trimming. With "A,B",
            // "A" is legal and "C" is not.
            if (!virtValues.contains(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 拼装下拉
     * 
     * @param fieldName
     * @param limitValue
     * @param virtValue
     * @return
     */
    private List<ComboItem> buildCombox(String fieldName, String limitValue, String virtValue) {
        List<String> valueStr = new ArrayList<>();
        // limitValue is a comma-separated list of key:label pairs, such as "1:Yes,2:No,3:Maybe".
        String[] limitValues = limitValue.split(",");
        if (!StringUtil.isEmptyString(virtValue)) {
            String[] virtValues = virtValue.split(",");
            for (String kv : virtValues) {
                for (String ltKv : limitValues) {
                    // Items follow virtValue order, taking the first pair whose key matches.
                    // virtValue "3,1" with the list above yields "3:Maybe" then "1:Yes", and keys
                    // without a match are skipped.
                    if (ltKv.startsWith(kv + ":")) {
                        valueStr.add(ltKv);
                        break;
                    }
                }
            }
        } else {
            Stream.of(limitValues).forEach(v -> {
                valueStr.add(v);
            });
        }
        List<ComboItem> comboxItems = new ArrayList<>(valueStr.size());
        for (String value : valueStr) {
            String[] keyValues = value.split(":");
            // Pairs without a colon are dropped. A label containing a colon keeps only the text
            // before its next colon.
            if (keyValues.length >= 2) {
                // The resource id combines field and item key, so each field's items are localized
                // separately.
                String resourceId = "AbstractCustomPlugin_" + fieldName + "_" + keyValues[0];
                // ResManager.loadKDString的第二个参数为资源项名，在实际使用时，应设置成有意义的值，同时应尽量避免重复。
                LocaleString localeString = new LocaleString(ResManager.loadKDString(keyValues[1], resourceId, "fi-cas-formplugin", new Object[0]));
                ComboItem item = new ComboItem(localeString, keyValues[0]);
                comboxItems.add(item);
            }
        }
        return comboxItems;
    }

    /**
     * 获取字段所在位置（head 或 entry）
     * 
     * @return
     */
    private Map<String, String> getAllProps() {
        Map<String, String> fieldMap = new HashMap<>();
        MainEntityType entity = EntityMetadataCache.getDataEntityType(getEntityName());
        DataEntityPropertyCollection properties = entity.getProperties();
        for (IDataEntityProperty property : properties) {
            // Fields of each entry are listed under "entry"; other top-level properties, including
            // non-entry ones, are listed under "head". A name found twice keeps whichever value is
            // written last.
            if (property instanceof EntryProp) {
                EntryProp p = (EntryProp) property;
                DataEntityPropertyCollection entryProps = p.getDynamicCollectionItemPropertyType().getProperties();
                entryProps.forEach(prop -> {
                    fieldMap.put(prop.getName(), "entry");
                });
            } else {
                fieldMap.put(property.getName(), "head");
            }
        }
        return fieldMap;
    }

    private boolean isEmpty(Object value) {
        // Only null and zero-length strings count as empty, so whitespace, false and zero are
        // treated as filled.
        return value == null || (value instanceof String && value.toString().length() == 0);
    }

    /**
     * initailize f7 listeners
     */
    private void initF7() {
        initPayeeUseRegisterListener();
    }

    private void clickBranchCode() {
        // Clicking branchcode opens the bcbebankid F7 from code, with a filter listener attached
        // just before opening.
        BasedataEdit beBankBaseData = (BasedataEdit) this.getView().getControl("bcbebankid");
        if (beBankBaseData != null) {
            beBankBaseData.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                boolean isCrossPay = (boolean) getModel().getValue("iscrosspay");
                DynamicObject crossType = (DynamicObject) getModel().getValue("crosstrantype");
                // The country filter reads crosstrantype directly rather than the subclass's
                // controlling field, and applies only when iscrosspay is true and the type has a
                // bdcountry.
                if (isCrossPay && EmptyUtil.isNoEmpty(crossType) && EmptyUtil.isNoEmpty(crossType.getDynamicObject("bdcountry"))) {
                    qFilters.add(new QFilter("country", "=", crossType.getDynamicObject("bdcountry").getLong("id")));
                }
            });
            beBankBaseData.click();
        }
    }

    /**
     * 初始化 payeeuse 字段的F7选择监听
     */
    private void initPayeeUseRegisterListener() {
        BasedataEdit payeeUseF7 = (BasedataEdit) this.getControl("payeeuse");
        if (payeeUseF7 != null) {
            payeeUseF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // payeeuse lists open in bos_listf7, with the same country filter as the bank
                // lookup.
                showParameter.setFormId("bos_listf7");
                boolean isCrossPay = (boolean) getModel().getValue("iscrosspay");
                DynamicObject crossType = (DynamicObject) getModel().getValue("crosstrantype");
                if (isCrossPay && EmptyUtil.isNoEmpty(crossType) && EmptyUtil.isNoEmpty(crossType.getDynamicObject("bdcountry"))) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("country", "=", crossType.getDynamicObject("bdcountry").getLong("id")));
                }
            });
        }
    }

}
