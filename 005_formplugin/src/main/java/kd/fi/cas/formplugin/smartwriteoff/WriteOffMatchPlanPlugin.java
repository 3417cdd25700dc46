/*
 * Runs the dialog where a user builds a write-off match plan: each grid row pairs a
 * transaction-detail field with a relation and a business-bill field. On creation the plugin fills
 * both field dropdowns from entity metadata and rebuilds any rows passed in as JSON. While the
 * user edits, field changes clear the values that depend on them, and a relation is rejected when
 * the field type does not suit it. On OK the rows are validated and then returned to the calling
 * form as JSON with a readable summary. On cancel the dialog closes without returning data.
 */
package kd.fi.cas.formplugin.smartwriteoff;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.MatchPlanEnum;
import kd.fi.cas.enums.WriteOffMatchPlanEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * Reads the custom parameters biztype, matchByEntry, writeoff and matchplanInfo from the show
 * parameter, and returns a map with matchplanInfo and displayInfo to the parent view.
 */
public class WriteOffMatchPlanPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the button keys that click compares against, or the buttons never
        // reach its branches.
        this.addClickListeners(new String[] {"btnok","btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The transaction-detail dropdown is filled before any rows are created, so rows restored
        // below are set on a grid whose options already exist.
        initFieldColumn();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String biztype = (String) customParams.get("biztype");
        // Casting to the primitive boolean unboxes the value, so the caller must always pass
        // matchByEntry; unlike writeoff, it has no default.
        boolean matchByEntry = (boolean) customParams.get("matchByEntry");
        // 自动核销匹配标识
        boolean isWriteOff = (boolean) customParams.getOrDefault("writeoff", false);
        if (isWriteOff){
            // The business-field dropdown is filled only in write-off mode, because biztype names
            // the bill entity whose fields it lists.
            getFieldColum(biztype,matchByEntry);
        }
        // 系统根据选择的匹配方案需要给动态新增分录
        String matchPlanInfo = (String) customParams.get("matchplanInfo");
        if (matchPlanInfo!=null && !"".equals(matchPlanInfo.trim())){
            // The JSON is a list of maps, one per row, keyed by entry field names, which is the
            // same shape returnDataToParent writes.
            List<Map<String,Object>> list = (List<Map<String,Object>>) SerializationUtils.fromJsonString(matchPlanInfo,List.class);
            IDataModel model = this.getModel();
            for (Map<String,Object> map: list){
                int index = model.createNewEntryRow("entryentity");
                Set<Map.Entry<String, Object>> entrySet = map.entrySet();
                for (Map.Entry<String, Object> entry: entrySet){
                    // Every key in the map is written as a field of the new row, so a key must be
                    // an entry field name of entryentity.
                    model.setValue(entry.getKey(),entry.getValue(),index);
                }
                // 未包含全空匹配参数时，取空值匹配参数的值
                if (!map.containsKey("isallnullmatch")) {
                    // JSON that lacks isallnullmatch gets the row's isnullmatch value instead; if
                    // both are absent, null is written.
                    model.setValue("isallnullmatch",map.get("isnullmatch"),index);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 锁定差异天数字段
        this.getView().setEnable(false,"num");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)){
            // Data is returned and the dialog closed only when verify passes; on failure verify
            // has already shown the reason and the dialog stays open.
            if(verify()) {
                returnDataToParent();
            }
        }else if ("btncancel".equals(key)){
            this.getView().close();
        }
    }
    /**
     * 校验填写的信息是否匹配
     *
     */
    private boolean verify() {
        // 校验是否存在没录入的，未选择匹配字段的。
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String biztype = (String) customParams.get("biztype");
        // Unboxed as in afterCreateNewData, so matchByEntry must be present here too.
        boolean matchByEntry = (boolean) customParams.get("matchByEntry");
        String entryField = "";
        if (matchByEntry) {
            // In entry-matching mode the entry property comes from the enabled core-bill setting
            // for this biztype that has entry write-off on under the cas_writeoff type; queryOne
            // returns a single matching record.
            QFilter qFilter = new QFilter("corebill", "=", biztype).and("enable", "=", "1").and("isentrywriteoff", "=", "1") .and("biztype", "=", "cas_writeoff");
            DynamicObject coreBill = QueryServiceHelper.queryOne("cas_corebill_setting", "bizentryprop", qFilter.toArray());
            // With no setting, or a setting with an empty bizentryprop, validation stops before
            // any row is checked.
            if (EmptyUtil.isEmpty(coreBill) || EmptyUtil.isEmpty(coreBill.getString("bizentryprop"))) {
                this.getView().showTipNotification(ResManager.loadKDString("关联核心单据类型配置页中未设置核销分录取值，请先选择核销分录取值。","WriteOffMatchPlanPlugin_1", "fi-cas-formplugin", new Object[0]));
                return false;
            }
            entryField = coreBill.getString("bizentryprop");
        }
        boolean entryFieldVerify = false; //是否选了分录字段
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // An empty grid skips every check and returns true, and returnDataToParent then sends a
        // null plan.
        if (entryEntity!=null && entryEntity.size()>0){
            String blankLine = null;
            String blankLine_num = null;
            String errMessage = null;
            for (int i = 0; i<entryEntity.size(); i++){
                DynamicObject entry = entryEntity.get(i);
                // A row counts as incomplete when any of its three core fields is null or an empty
                // string.
                if (entry.get("transdetailfields")==null||entry.get("relation")==null
                        || entry.get("bizfields")==null
                        || "".equals(entry.get("transdetailfields"))||"".equals(entry.get("relation"))
                        || "".equals(entry.get("bizfields"))){
                    if (blankLine == null) {
                        int temp = i+1;
                        // Row numbers are 1-based and each is followed by a comma, e.g. blank rows
                        // at indexes 1 and 3 give "2,4,", and the trailing comma is cut later.
                        blankLine = temp + ",";
                    } else {
                        int temp = i+1;
                        blankLine = blankLine + temp + ",";
                    }
                }
                //若差异小于天数时需录入差异天数排除非差异天数的情况
                if (MatchPlanEnum.DIFF.getValue().equals(entry.get("relation"))
                        && (entry.get("num")==null || "".equals(entry.get("num")))){
                    // Rows whose relation equals MatchPlanEnum.DIFF but have no num are gathered
                    // in a separate list, using the same comma format.
                    if (blankLine_num == null) {
                        int temp = i+1;
                        blankLine_num = temp + ",";
                    } else {
                        int temp = i+1;
                        blankLine_num = blankLine_num + temp + ",";
                    }
                }
                // 按分录匹配的匹配方案业务单据字段至少需要选择一个分录字段
                if (matchByEntry && EmptyUtil.isNoEmpty(entry.getString("bizfields")) && entry.getString("bizfields").contains(entryField)) {
                    entryFieldVerify = true;
                }
            }
            // One row that passes is enough; the flag is never reset inside the loop.
            if (matchByEntry && !entryFieldVerify) {
                errMessage = ResManager.loadKDString("按分录匹配的匹配方案业务单据字段至少需要选择一个分录字段。","MatchPlanPlugin_15", "fi-cas-formplugin", new Object[0]);
            }
            if(blankLine!=null){
                blankLine = blankLine.substring(0,blankLine.length()-1);
                // When incomplete rows exist, this message replaces the entry-field message set
                // just above.
                errMessage = new StringBuilder(ResManager.loadKDString("第","MatchPlanPlugin_0", "fi-cas-formplugin", new Object[0])).append(blankLine).append(ResManager.loadKDString("行有未录入字段，请录入。","MatchPlanPlugin_1", "fi-cas-formplugin", new Object[0])).toString();
            }
            if (blankLine_num != null) {
                blankLine_num = blankLine_num.substring(0,blankLine_num.length()-1);
                // The missing-days message stands alone if nothing else failed; otherwise it is
                // appended after a semicolon.
                if (errMessage==null){
                    errMessage = new StringBuilder(ResManager.loadKDString("第","MatchPlanPlugin_0", "fi-cas-formplugin", new Object[0])).append(blankLine_num).append(ResManager.loadKDString("行请选择相差小于的天数。","MatchPlanPlugin_2", "fi-cas-formplugin", new Object[0])).toString();
                } else {
                    errMessage = new StringBuilder(errMessage).append(";").append(ResManager.loadKDString("第","MatchPlanPlugin_3", "fi-cas-formplugin", new Object[0])).append(blankLine_num).append(ResManager.loadKDString("行请选择相差小于的天数。","MatchPlanPlugin_4", "fi-cas-formplugin", new Object[0])).toString();
                }
            }
            // All failures are shown together in one notification, and the dialog stays open.
            if (errMessage!=null){
                this.getView().showTipNotification(errMessage);
                return false;
            }
            // 校验完成确定匹配方案
            return true;
        } else {
            //无分录，默认匹配方案
            return true;
        }
    }

    /**
     * Builds two outputs in one pass over the rows: a list of row maps serialized as
     * matchplanInfo, and a displayInfo text that gives each row as " and 'detail caption'", then
     * the relation wording, then 'business caption'.
     */
    private void returnDataToParent() {
        IDataModel model = this.getModel();
        Map<String, Object> data = new HashMap<>();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if (entryEntity!=null && entryEntity.size()>0){
            List<Map<String,Object>> list = new ArrayList<>();
            String displayInfo = "";
            StringBuilder stringBuilder = new StringBuilder();
            // Two separate utility instances are used, one for transaction-detail metadata and one
            // for business-bill metadata.
            EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
            EntityTypeUtil bizEntityTypeUtil = new EntityTypeUtil();
            for (DynamicObject entry : entryEntity) {
                Map<String,Object> map = new HashMap<>();

                // These seven keys are the ones afterCreateNewData reads back when the dialog is
                // reopened with this JSON.
                map.put("transdetailfields",entry.get("transdetailfields"));
                map.put("relation",entry.get("relation"));
                map.put("bizfields",entry.get("bizfields"));
                map.put("isnullmatch",entry.get("isnullmatch"));
                map.put("isallnullmatch",entry.get("isallnullmatch"));
                map.put("num",entry.get("num"));
                map.put("tolerance",entry.get("tolerance"));
                list.add(map);

                String transDetailField = entry.getString("transdetailfields");
                String relation = entry.getString("relation");
                String bizField = entry.getString("bizfields");
                // The transaction-detail metadata and its filter fields are looked up again for
                // every row.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);

                for (FilterField field : filterFields) {
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();
                    if (fullFieldName.equals(transDetailField)){
                        // The leading " and " is written for every row, including the first; it is
                        // trimmed from the start of the text later.
                        stringBuilder.append(" and ").append('\'').append(caption).append('\'');
                    }
                }
                if (WriteOffMatchPlanEnum.EQUALS.getValue().equals(relation)){
                    stringBuilder.append(ResManager.loadKDString("等于","MatchPlanPlugin_8", "fi-cas-formplugin", new Object[0]));
                }else if (WriteOffMatchPlanEnum.DIFF.getValue().equals(relation)){
                    // For a day difference the row's num value follows the wording, then the day
                    // unit; e.g. num 3 gives the wording, then 3, then the unit.
                    stringBuilder.append(ResManager.loadKDString("相差小于","MatchPlanPlugin_9", "fi-cas-formplugin", new Object[0])).append(entry.getString("num")).append(ResManager.loadKDString("天","MatchPlanPlugin_10", "fi-cas-formplugin", new Object[0]));
                }else if (WriteOffMatchPlanEnum.LIKE.getValue().equals(relation)){
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(左包含右)","MatchPlanPlugin_12", "fi-cas-formplugin", new Object[0]));
                }else if (WriteOffMatchPlanEnum.LIKERIGHT.getValue().equals(relation)){
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(右包含左)","MatchPlanPlugin_13", "fi-cas-formplugin", new Object[0]));
                }else if (WriteOffMatchPlanEnum.LIKEBOTH.getValue().equals(relation)){
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(双向)","MatchPlanPlugin_14", "fi-cas-formplugin", new Object[0]));
                }else if(WriteOffMatchPlanEnum.TOLERANCE.getValue().equals(relation)){
                    stringBuilder.append(ResManager.loadKDString("相差小于等于百分比（%）","WriteOffMatchPlanPlugin_0", "fi-cas-formplugin", new Object[0]));
                }
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Map<String, Object> customParams = showParameter.getCustomParams();
                String biztype = (String) customParams.get("biztype");
                // 自动核销匹配标识
                boolean isWriteOff = (boolean) customParams.getOrDefault("writeoff", false);
                String billEntity = null;
                if (isWriteOff) {
                    billEntity = biztype;
                }
                // billEntity stays null unless the "writeoff" custom parameter is true, so a
                // caller opening this form without it gets no business-field caption here.
                List<FilterField> bizFilterFields = new ArrayList<>();
                if (billEntity != null) {
                    MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(billEntity);
                    bizFilterFields = bizEntityTypeUtil.getFilterFields(bizEntityType);
                }
                // The business caption is appended right after the relation wording, with no
                // separator.
                for (FilterField field : bizFilterFields) {
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();
                    if (fullFieldName.equals(bizField)){
                        stringBuilder.append('\'').append(caption).append('\'');
                    }
                }
            }
            displayInfo = stringBuilder.toString();
            String jsonString = SerializationUtils.toJsonString(list);
            data.put("matchplanInfo", jsonString);
            // substring(5) removes the five characters of the first row's " and ", e.g. " and
            // 'A'…'B' and 'C'…'D'" becomes "'A'…'B' and 'C'…'D'"; this relies on the first row's
            // transaction-detail field having matched a filter field.
            data.put("displayInfo", displayInfo.substring(5));

        }else{
            // An empty grid returns a null plan and an empty summary rather than an empty JSON
            // list.
            data.put("matchplanInfo", null);
            data.put("displayInfo", "");
        }
        // The data is returned before the view closes, so the parent receives it through its close
        // callback.
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        if ("relation".equals(name)){
            // The transaction-detail field is read without a row index, and a relation chosen
            // while it is null or empty is undone at once.
            if ( newValue != null && ( model.getValue("transdetailfields")==null ||"".equals(model.getValue("transdetailfields")))){
                this.getView().showTipNotification(ResManager.loadKDString("设置匹配关系前请先选择交易明细匹配字段","MatchPlanPlugin_5", "fi-cas-formplugin", new Object[0]));
                model.setValue("relation",null);
                // Returning here skips the clearing and type checks below, because the relation
                // has just been reset.
                return;
            }else{
                // 非"相差小于"选项，需将相差天数清空
                if (!WriteOffMatchPlanEnum.DIFF.getValue().equals(newValue)){
                    model.setValue("num",null);
                }
                // 非相差小于百分比，需将偏差率清空
                if (!WriteOffMatchPlanEnum.TOLERANCE.getValue().equals(newValue)) {
                    model.setValue("tolerance",null);
                }
                // 校验匹配关系与交易明细匹配字段的类型是否相符
                if(WriteOffMatchPlanEnum.TOLERANCE.getValue().equals(newValue)){
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                    EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                    List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                    for (FilterField filterField : filterFields) {
                        if(filterField.getFullFieldName().equals(model.getValue("transdetailfields"))){
                            IDataEntityProperty fieldProp = filterField.getFieldProp();
                            // A percentage tolerance needs an amount or decimal field; any other
                            // type resets the relation and shows which relation and caption clash.
                            if(!(fieldProp instanceof AmountProp) && !(fieldProp instanceof DecimalProp)){
                                LocaleString caption = filterField.getCaption();
                                String format = String.format(ResManager.loadKDString("当前匹配关系“%1$s”与您选择的交易明细匹配字段“%2$s”不匹配，请重新选择。", "MatchPlanPlugin_6", "fi-cas-formplugin", new Object[0]),ResManager.loadKDString("相差小于等于百分比（%）","WriteOffMatchPlanPlugin_0", "fi-cas-formplugin", new Object[0]),caption);
                                model.setValue("relation",null);
                                this.getView().showTipNotification(format);
                            }
                        }
                    }
                } else if (WriteOffMatchPlanEnum.DIFF.getValue().equals(newValue)){
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                    EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                    List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                    for (FilterField filterField : filterFields) {
                        if(filterField.getFullFieldName().equals(model.getValue("transdetailfields"))){
                            IDataEntityProperty fieldProp = filterField.getFieldProp();
                            // A day difference needs one of five date or time property types,
                            // including the create and modify dates.
                            if(!(fieldProp instanceof DateProp) && !(fieldProp instanceof TimeProp)
                            && !(fieldProp instanceof DateTimeProp)  && !(fieldProp instanceof ModifyDateProp) && !(fieldProp instanceof CreateDateProp)){
                                LocaleString caption = filterField.getCaption();
                                String format = String.format(ResManager.loadKDString("当前匹配关系“%1$s”与您选择的交易明细匹配字段“%2$s”不匹配，请重新选择。","MatchPlanPlugin_6", "fi-cas-formplugin", new Object[0]),ResManager.loadKDString("相差小于","MatchPlanPlugin_16", "fi-cas-formplugin", new Object[0]),caption);
                                model.setValue("relation",null);
                                this.getView().showTipNotification(format);
                            }
                        }
                    }
                }else if (WriteOffMatchPlanEnum.LIKE.getValue().equals(newValue) || WriteOffMatchPlanEnum.LIKEBOTH.getValue().equals(newValue) || WriteOffMatchPlanEnum.LIKERIGHT.getValue().equals(newValue) ){
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                    EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                    List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                    for (FilterField filterField : filterFields) {
                        if(filterField.getFullFieldName().equals(model.getValue("transdetailfields"))){
                            IDataEntityProperty fieldProp = filterField.getFieldProp();
                            // All three fuzzy-match relations need a text property and share one
                            // message that names the fuzzy-match wording.
                            if(!(fieldProp instanceof TextProp)){
                                LocaleString caption = filterField.getCaption();
                                String format = String.format(ResManager.loadKDString("当前匹配关系“%1$s”与您选择的交易明细匹配字段“%2$s”不匹配，请重新选择。","MatchPlanPlugin_6", "fi-cas-formplugin", new Object[0]),ResManager.loadKDString("模糊匹配","MatchPlanPlugin_11", "fi-cas-formplugin", new Object[0]),caption);
                                model.setValue("relation",null);
                                this.getView().showTipNotification(format);
                            }
                        }
                    }
                }
            }
        } else if ("transdetailfields".equals(name)){
            // Changing the transaction-detail field clears the relation and both of its
            // parameters, so the relation must be chosen again after the field; this keeps the
            // type checks above valid.
            model.setValue("relation",null);
            model.setValue("num",null);
            model.setValue("tolerance",null);
        }
    }

    /**
     * Fills the bizfields dropdown from the entity named by pageStr, with the full field name as
     * each item's value, the same string returnDataToParent matches captions against.
     */
    private void getFieldColum(String pageStr,boolean matchByEntry){
        ComboEdit fields = (ComboEdit)this.getControl("bizfields");
        // 创建下拉列表
        List<ComboItem> items = new ArrayList<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pageStr);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        fieldLoop:
        for (FilterField field : filterFields) {
            // Filter fields whose property alias is empty are left out of the list.
            boolean flag = field.isFieldPropAliasEmpty();
            if(flag){
                continue;
            }
            LocaleString caption = field.getCaption();
            String fullFieldName = field.getFullFieldName();
            // The full name is split on dots, and each segment is looked up as a property of the
            // main entity type.
            String[] propNameArr = fullFieldName.split("\\.");
            // 不按分录匹配时跳过分录字段
            for (String propName: propNameArr) {
                DynamicProperty property = entityType.getProperty(propName);
                // When matching is not by entry, a field is dropped if any of its segments names
                // an entry property, e.g. a name such as x.y where x is an entry.
                if (property instanceof EntryProp && !matchByEntry) {
                    continue fieldLoop;
                }
            }
            ComboItem item = new ComboItem(caption,fullFieldName);
            items.add(item);
        }
        fields.setComboItems(items);
    }

    /**
     * Fills the transdetailfields dropdown from the bei_transdetail_cas entity, applying the same
     * alias filter but no entry filter.
     */
    private void initFieldColumn(){
        ComboEdit fields = (ComboEdit)this.getControl("transdetailfields");
        // 创建下拉列表
        List<ComboItem> items = new ArrayList<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        for (FilterField field : filterFields) {
            boolean flag = field.isFieldPropAliasEmpty();
            if(flag){
                continue;
            }
            LocaleString caption = field.getCaption();
            String fullFieldName = field.getFullFieldName();
            // The item value is the full field name, which propertyChanged and returnDataToParent
            // compare with getFullFieldName.
            ComboItem item = new ComboItem(caption,fullFieldName);
            items.add(item);
        }
        fields.setComboItems(items);
    }

}
