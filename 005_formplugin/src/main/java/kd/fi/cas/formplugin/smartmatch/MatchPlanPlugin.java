/*
 * Backs a dialog where the user builds match rules, each row pairing a bank transaction-detail
 * field, a relation and a business-bill field. On new data it fills both field drop-downs from
 * entity filter fields, picking the bill entity from the biztype, writeoff and direction custom
 * parameters, then either restores rows from a JSON string or seeds default rows. Changes to
 * relation are checked against the type of the chosen transaction-detail field and cleared when
 * they do not fit. On OK the rows are checked, then serialized to JSON with a readable summary and
 * returned to the parent view; the JSON written is the same list-of-maps shape that is read back
 * on the next open.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.fi.cas.enums.AutoMatchBillTypeEnum;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.enums.MatchPlanEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 匹配方案，选择规则条件
 */
public class MatchPlanPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two keys are handled in click; any other clickable control on the form is
        // ignored there.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs before any row is created, so the transdetailfields options exist when restored or
        // default rows are filled.
        initFieldColumn(); //初始化交易明细匹配字段
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String biztype = (String) customParams.get("biztype"); //获取单据类型

        String direction = (String)customParams.get("direction");
        // Cast to primitive boolean, so the parent must pass matchByEntry; if it is missing,
        // unboxing null throws a NullPointerException. writeoff, by contrast, defaults to false.
        boolean matchByEntry = (boolean)customParams.get("matchByEntry"); //是否按分录匹配
        boolean isWriteOff = (boolean) customParams.getOrDefault("writeoff",false);
        // In write-off mode biztype is used directly as the bill entity name; otherwise it is
        // mapped to a fixed entity below.
        if (isWriteOff) {
            getFieldColum(biztype, matchByEntry); //初始化业务字段
        }else if (MatchBizTypeEnum.REC.getValue().equals(biztype)) {
            // Receipt and payment bills pass true whatever matchByEntry says, so their entry-level
            // fields are offered as options too.
            getFieldColum("cas_recbill", true); //初始化业务字段
        }else if (MatchBizTypeEnum.PAY.getValue().equals(biztype)) {
            getFieldColum("cas_paybill",true); //初始化业务字段
        }else if (MatchBizTypeEnum.AGENTPAY.getValue().equals(biztype)) {
            getFieldColum("cas_agentpaybill",matchByEntry); //初始化业务字段
        }else if (MatchBizTypeEnum.TRANSUP.getValue().equals(biztype)) {
            getFieldColum("fca_transupbill",matchByEntry); //初始化业务字段
        } else if (MatchBizTypeEnum.TRANSDOWN.getValue().equals(biztype)) {
            getFieldColum("fca_transdownbill",matchByEntry); //初始化业务字段
        } else if (MatchBizTypeEnum.TRANSHANDLE.getValue().equals(biztype)) {
            getFieldColum("ifm_transhandlebill",matchByEntry); //初始化业务字段
        } else if(MatchBizTypeEnum.EXCHANGE.getValue().equals(biztype) && "rec".equals(direction)){
            getExchangBillFieldColumn("fs_buyinginfo");
        }else if (MatchBizTypeEnum.EXCHANGE.getValue().equals(biztype) && "pay".equals(direction)){
            getExchangBillFieldColumn("fs_sellinginfo");
        }
        String matchPlanInfo = (String)customParams.get("matchplanInfo");
        // 已有规则字符串时按其回填分录
        if (matchPlanInfo != null && !"".equals(matchPlanInfo.trim())) {
            // Parsed as a list of maps, one per rule row, matching what returnDataToParent
            // serializes.
            List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(matchPlanInfo, List.class);
            IDataModel model = this.getModel();
            for(Map<String, Object> map : list) {
                int index = model.createNewEntryRow("entryentity");
                Set<Map.Entry<String, Object>> entrySet = map.entrySet();
                for(Map.Entry<String, Object> entry : entrySet) {
                    // Each map key is taken as a property name of the entry row, so the maps must
                    // hold only valid entry field keys.
                    model.setValue(entry.getKey(), entry.getValue(), index);
                }
                // Handles maps saved without isallnullmatch by copying isnullmatch into it; e.g.
                // {isnullmatch: true} restores a row with both flags true.
                if (!map.containsKey("isallnullmatch")) {
                    model.setValue("isallnullmatch", map.get("isnullmatch"), index);
                }
            }
        }else{
            //非交易明细生单或业务明细生单的情况
            String clickFile = (String)customParams.get("clickFile");
            // A null or empty clickFile counts as not coming from a detail or business condition,
            // so default rows are seeded.
            Boolean isfromDetailOrBiz = comeFromDetailOrBiz(clickFile);
            if (!isfromDetailOrBiz){
                // 初始化默认规则条件
                this.initEntryEntity(biztype, matchByEntry, direction);
            }
        }
    }

    /**
     * 初始化默认规则条件
     * @param biztype 业务类型
     * @param matchByEntry 是否按分录匹配
     * @param direction 业务方向
     */
    private  void  initEntryEntity(String biztype,boolean matchByEntry, String direction){
        // Any direction other than "rec", null included, takes the expense branch below.
        if("rec".equals(direction)){//收入类
            // Each call adds one row: transaction-detail field, relation, bill field. The income
            // side covers receipt, payment, transfer-up and exchange bills only; other business
            // types get no default rows here.
            if (MatchBizTypeEnum.REC.getValue().equals(biztype)) {//收款单
                this.initNewEntry("currency.number", "equals", "currency.number");
                this.initNewEntry("accountbank.bankaccountnumber", "equals", "accountbank.bankaccountnumber");
                this.initNewEntry("creditamount", "equals", "actrecamt");
                this.initNewEntry("bizdate", "equals", "bizdate");
            } else if (MatchBizTypeEnum.PAY.getValue().equals(biztype)) {//付款单
                this.initNewEntry("bizdate", "equals", "bizdate");
                this.initNewEntry("creditamount", "equals", "dpamt");
                this.initNewEntry("currency.number", "equals", "dpcurrency.number");
                this.initNewEntry("accountbank.bankaccountnumber", "equals", "payeebanknum");
                this.initNewEntry("oppbanknumber", "equals", "payeracctbank.bankaccountnumber");
            }  else if (MatchBizTypeEnum.TRANSUP.getValue().equals(biztype)) {//内转上收

                this.initNewEntry("currency.number", "equals", "currency.number");
                this.initNewEntry("accountbank.bankaccountnumber", "equals", "accountbank.bankaccountnumber");
                this.initNewEntry("creditamount", "equals", "entrys.transamt");
                this.initNewEntry("bizdate", "equals", "transbilldate");
            } else if (MatchBizTypeEnum.EXCHANGE.getValue().equals(biztype)) {//外汇收入换汇单
                this.initNewEntry("bizdate", "equals", "bizdate");
                this.initNewEntry("creditamount", "equals", "buyamount");
                this.initNewEntry("currency.number", "equals", "buyingcurrency.number");
                this.initNewEntry("accountbank.bankaccountnumber", "equals", "buyingaccount.bankaccountnumber");
            }
        }else{//支出类
            // The expense side covers receipt, payment, agent-pay, transfer-up, transfer-down,
            // transfer-handle and exchange bills; any other type gets no rows.
            if (MatchBizTypeEnum.REC.getValue().equals(biztype)) {//收款单
                this.initNewEntry("currency.number", "equals", "currency.number");
                this.initNewEntry("accountbank.bankaccountnumber", "equals", "payeracctbanknum");
                this.initNewEntry("debitamount", "equals", "actrecamt");
                this.initNewEntry("bizdate", "equals", "bizdate");
                this.initNewEntry("oppbanknumber", "equals", "accountbank.bankaccountnumber");
            }
            else if (MatchBizTypeEnum.PAY.getValue().equals(biztype)) {
                this.initNewEntry("currency.number", "equals", "dpcurrency.number");
                this.initNewEntry("accountbank.bankaccountnumber", "equals", "payeracctbank.bankaccountnumber");
                this.initNewEntry("debitamount", "equals", "totalpayamt");
                this.initNewEntry("bizdate", "equals", "bizdate");
                this.initNewEntry("oppunit", "equals", "payeename");

            }
            else if (MatchBizTypeEnum.AGENTPAY.getValue().equals(biztype)) {
                this.initNewEntry("currency.number", "equals", "dpcurrency.number");
                this.initNewEntry("accountbank.bankaccountnumber", "equals", "payeracctbank.bankaccountnumber");
                this.initNewEntry("bizdate", "equals", "bizdate");
                // The agent-pay amount comes from an entry field, so this amount rule is only
                // added when matching by entry; without it agent-pay gets three rows.
                if (matchByEntry){
                    this.initNewEntry("debitamount", "equals", "entry.e_amount");
                }
            }
            else if (MatchBizTypeEnum.TRANSUP.getValue().equals(biztype)) {
                this.initNewEntry("currency.number", "equals", "currency.number");
                this.initNewEntry("accountbank.bankaccountnumber", "equals", "accountbank.bankaccountnumber");
                this.initNewEntry("creditamount", "equals", "entrys.transamt");
                this.initNewEntry("bizdate", "equals", "transbilldate");
            }else if (MatchBizTypeEnum.TRANSDOWN.getValue().equals(biztype)) {
                this.initNewEntry("currency.number", "equals", "currency.number");
                this.initNewEntry("accountbank.bankaccountnumber", "equals", "accountbank.bankaccountnumber");
                this.initNewEntry("debitamount", "equals", "entrys.transamt");
                this.initNewEntry("bizdate", "equals", "transbilldate");
            }
            else if (MatchBizTypeEnum.TRANSHANDLE.getValue().equals(biztype)) {
                this.initNewEntry("currency.number", "equals", "currency.number");
                this.initNewEntry("debitamount", "equals", "actpayamt");
                this.initNewEntry("accountbank.bankaccountnumber", "equals", "agentpayeraccount.bankaccountnumber");
                this.initNewEntry("bizdate", "equals", "bizdate");
                this.initNewEntry("oppunit", "equals", "payeename");
            }
            else if (MatchBizTypeEnum.EXCHANGE.getValue().equals(biztype)) {
                this.initNewEntry("bizdate", "equals", "bizdate");
                this.initNewEntry("debitamount", "equals", "sellamount");
                this.initNewEntry("currency.number", "equals", "sellingcurrency.number");
                this.initNewEntry("accountbank.bankaccountnumber", "equals", "sellingaccount.bankaccountnumber");
            }
        }
    }

    /**
     * 新增规则条件分录行
     */
    private void initNewEntry(String transdetailfields, String relation, String bizfield){
        // Appends a row at the end of entryentity and writes into that same index, so earlier rows
        // keep their values.
        IDataModel model = this.getModel();
        int index = model.createNewEntryRow("entryentity");
        model.setValue("transdetailfields", transdetailfields, index);
        model.setValue("relation", relation, index);
        model.setValue("bizfields", bizfield, index);
        // isnullmatch starts false; isallnullmatch and num are left at their defaults.
        model.setValue("isnullmatch", Boolean.valueOf(false), index);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 天数字段不可编辑
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"num"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // Data goes back only when verification passes; a failure shows a tip and the dialog
            // stays open.
            if (this.verify()) {
                this.returnDataToParent();
            }
        } else if ("btncancel".equals(key)) {
            // Cancel closes without calling returnDataToParent, so the parent receives no data.
            this.getView().close();
        }
    }

    /**
     * 点击确定时校验
     */
    private boolean verify() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String biztype = (String) customParams.get("biztype"); //获取单据类型
        // As in afterCreateNewData, matchByEntry must be present or unboxing throws.
        boolean matchByEntry = (boolean)customParams.get("matchByEntry"); //是否按分录匹配
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if(entryEntity == null || entryEntity.size() <= 0){
            // An empty rule list passes, and returnDataToParent then sends a null matchplanInfo.
            return true;
        }
        String blankLine = null; //字段为空的行
        String blankLine_num = null; //天数字段为空的行
        String errMessage = null;
        for(int i = 0; i < entryEntity.size(); i++){
            DynamicObject entry = entryEntity.get(i);
            if(entry.get("transdetailfields") == null || entry.get("relation") == null || entry.get("bizfields") == null
                    || "".equals(entry.get("transdetailfields")) || "".equals(entry.get("relation"))
                    || "".equals(entry.get("bizfields"))){
                // Row numbers are 1-based for the message; e.g. blank rows at indexes 1 and 3
                // build "2,4,", and the trailing comma is cut off later to give "2,4".
                int rowNumber = i + 1;
                if(blankLine == null){
                    blankLine = rowNumber + ",";
                } else {
                    blankLine = blankLine + rowNumber + ",";
                }
            }
            // 逻辑符是相差小于时判断
            if(MatchPlanEnum.DIFF.getValue().equals(entry.get("relation"))){
                // The day count is only required when the relation is the "differs by less than"
                // kind; other relations do not check num.
                if(entry.get("num") == null || "".equals(entry.get("num"))){
                    int rowNumber = i + 1;
                    if(blankLine_num == null){
                        blankLine_num = rowNumber + ",";
                    } else {
                        blankLine_num = blankLine_num + rowNumber + ",";
                    }
                }
            }
        }
        // When matching by entry, at least one row must use a bill field under the entry prefix of
        // the business type.
        if (matchByEntry) {
            String entryName = null;
            //对于单据按分录匹配的，业务单据字段至少需要选择一个分录字段
            if (MatchBizTypeEnum.AGENTPAY.getValue().equals(biztype)) {
                entryName = "entry.";
            }else if (MatchBizTypeEnum.TRANSUP.getValue().equals(biztype) ||
                    MatchBizTypeEnum.TRANSDOWN.getValue().equals(biztype)) {
                entryName = "entrys.";
            }
            // Copied into a final local so the lambda below can capture it.
            String entryField = entryName;
            // A blank bizfields gives null from getString and is skipped here; the blank-row check
            // does not stop this stream from running.
            if (entryField == null || !entryEntity.stream().anyMatch(item -> item.getString("bizfields") != null && item.getString("bizfields").startsWith(entryField))){
                errMessage = ResManager.loadKDString("按分录匹配的匹配方案业务单据字段至少需要选择一个分录字段。", "MatchPlanPlugin_15", "fi-cas-formplugin");
            }
        }
        if(blankLine != null){
            // Drops the trailing comma left by the loop before the list goes into the message.
            blankLine = blankLine.substring(0, blankLine.length() - 1);
            errMessage = new StringBuilder(ResManager.loadKDString("第", "MatchPlanPlugin_0", "fi-cas-formplugin"))
                    .append(blankLine).append(ResManager.loadKDString("行有未录入字段，请录入。", "MatchPlanPlugin_1", "fi-cas-formplugin")).toString();
        }
        if(blankLine_num != null){
            blankLine_num = blankLine_num.substring(0, blankLine_num.length() - 1);
            // When there is already a message, the day-count message is joined to it with ";" so
            // both show in one tip.
            if(errMessage == null){
                errMessage = new StringBuilder(ResManager.loadKDString("第", "MatchPlanPlugin_0", "fi-cas-formplugin"))
                        .append(blankLine_num).append(ResManager.loadKDString("行请选择相差小于的天数。", "MatchPlanPlugin_2", "fi-cas-formplugin")).toString();
            } else {
                errMessage = new StringBuilder(errMessage).append(";")
                        .append(ResManager.loadKDString("第", "MatchPlanPlugin_3", "fi-cas-formplugin"))
                        .append(blankLine_num).append(ResManager.loadKDString("行请选择相差小于的天数。", "MatchPlanPlugin_4", "fi-cas-formplugin"))
                        .toString();
            }
        }
        if (errMessage != null) {
            this.getView().showTipNotification(errMessage);
            return false;
        }
        return true;
    }

    private void returnDataToParent() {
        IDataModel model = this.getModel();
        // Filled with matchplanInfo and displayInfo, the two values the parent reads back.
        Map<String, Object> data = new HashMap();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if(entryEntity != null && entryEntity.size() > 0){
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            String displayInfo = "";
            StringBuilder stringBuilder = new StringBuilder();
            for(DynamicObject entry : entryEntity){
                // Six keys per row; afterCreateNewData writes each of them back onto a row on the
                // next open.
                Map<String, Object> map = new HashMap();
                map.put("transdetailfields", entry.get("transdetailfields"));
                map.put("relation", entry.get("relation"));
                map.put("bizfields", entry.get("bizfields"));
                map.put("isnullmatch", entry.get("isnullmatch"));
                map.put("isallnullmatch", entry.get("isallnullmatch"));
                map.put("num", entry.get("num"));
                list.add(map);
                String transDetailField = entry.getString("transdetailfields");
                String relation = entry.getString("relation");
                String bizField = entry.getString("bizfields");
                // 业务明细字段
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                // The transaction-detail filter fields are loaded again for each row inside the
                // loop, so the cost grows with the row count.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                for (FilterField field : filterFields) {
                    // 显示字段
                    LocaleString caption = field.getCaption();
                    // 真实字段
                    String fullFieldName = field.getFullFieldName();
                    // Each matched caption is prefixed with " and ", so the summary begins with "
                    // and " and rows are joined by it.
                    if (fullFieldName.equals(transDetailField)) {
                        stringBuilder.append(" and ").append('\'').append(caption).append('\'');
                    }
                }
                // The relation text follows the caption with no space; "differs by less than" also
                // carries the day count, e.g. num 3 adds the text, "3", then the day word.
                if(MatchPlanEnum.EQUALS.getValue().equals(relation)){
                    stringBuilder.append(ResManager.loadKDString("等于", "MatchPlanPlugin_8", "fi-cas-formplugin"));
                }else if(MatchPlanEnum.DIFF.getValue().equals(relation)){
                    stringBuilder.append(ResManager.loadKDString("相差小于", "MatchPlanPlugin_9", "fi-cas-formplugin"))
                            .append(entry.getString("num")).append(ResManager.loadKDString("天", "MatchPlanPlugin_10", "fi-cas-formplugin"));
                }else if(MatchPlanEnum.LIKE.getValue().equals(relation)){
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(左包含右)", "MatchPlanPlugin_12", "fi-cas-formplugin"));
                }else if(MatchPlanEnum.LIKERIGHT.getValue().equals(relation)){
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(右包含左)", "MatchPlanPlugin_13", "fi-cas-formplugin"));
                }else if(MatchPlanEnum.LIKEBOTH.getValue().equals(relation)){
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(双向)", "MatchPlanPlugin_14", "fi-cas-formplugin"));
                }
                // 业务单据字段
                EntityTypeUtil billEntityTypeUtil = new EntityTypeUtil();
                FormShowParameter showParameter = getView().getFormShowParameter();
                Map<String, Object> customParams = showParameter.getCustomParams();
                String biztype = (String) customParams.get("biztype"); //获取单据类型
                boolean isWriteOff = (boolean) customParams.getOrDefault("writeoff",false);
                String billEntity = null;
                // Resolves the same bill entity that afterCreateNewData used: biztype itself in
                // write-off mode, else the entity mapped from AutoMatchBillTypeEnum.
                if(isWriteOff){
                    billEntity = biztype;
                }else {
                    AutoMatchBillTypeEnum bizTypeEnum = AutoMatchBillTypeEnum.getByType(biztype);
                    billEntity = bizTypeEnum.getBillEntity();
                }
                MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billEntity);
                List<FilterField> billFilterFields = billEntityTypeUtil.getFilterFields(billEntityType);
                for (FilterField field : billFilterFields) {
                    // 显示字段
                    LocaleString caption = field.getCaption();
                    // 真实字段
                    String fullFieldName = field.getFullFieldName();
                    // Only an exact full-name match adds the quoted bill-field caption after the
                    // relation text.
                    if (fullFieldName.equals(bizField)) {
                        stringBuilder.append('\'').append(caption).append('\'');
                    }
                }
            }
            // 交易明细与业务单据匹配时，所选的字段及匹配关系
            displayInfo = stringBuilder.toString();
            // 交易明细与业务单据匹配时，所选的字段的值及匹配关系
            String jsonString = SerializationUtils.toJsonString(list);
            data.put("matchplanInfo", jsonString);
            // Cuts the five characters of the leading " and "; e.g. " and 'A'equals'B'" becomes
            // "'A'equals'B'".
            data.put("displayInfo", displayInfo.substring(5)); //去掉字符串最前面的 and
        }
        else{
            // With no rows the parent gets a null rule string and an empty summary.
            data.put("matchplanInfo", null);
            data.put("displayInfo", "");
        }
        // Data is returned before close, so the parent's close callback can read it.
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**
     * 判断是否是交易明细及业务单据生单而来
     * @param fileName  单据中的控件名
     */
    private Boolean comeFromDetailOrBiz(String fileName){
        if(CasHelper.isNotEmpty(fileName)){
            // Only the two condition control keys count; any other non-empty name returns false.
            return "e_detailcondition".equals(fileName) || "e_bizcondition".equals(fileName);
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        // Only the first change in the set is looked at, and transdetailfields is read without a
        // row index.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        if ("relation".equals(name)) {
            // A relation cannot be set before its transaction-detail field; the value is cleared
            // and the method returns before the checks below.
            if (newValue != null && (model.getValue("transdetailfields") == null || "".equals(model.getValue("transdetailfields")))) {
                this.getView().showTipNotification(ResManager.loadKDString("设置匹配关系前请先选择交易明细匹配字段", "MatchPlanPlugin_5", "fi-cas-formplugin"));
                model.setValue("relation", null);
                return;
            }
            // Any relation other than "differs by less than", null included, clears the day count.
            if (!MatchPlanEnum.DIFF.getValue().equals(newValue)) {
                model.setValue("num", null);
            }
            if(MatchPlanEnum.DIFF.getValue().equals(newValue)){
                // 获取交易明细的字段
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                // 选择的交易明细的字段
                for(FilterField filterField : filterFields){
                    // The chosen transaction-detail field is found by matching its full name among
                    // the filter fields of the transaction-detail entity.
                    if(filterField.getFullFieldName().equals(model.getValue("transdetailfields"))){
                        // 若当前选择的交易明细字段不是日期、时间则提示重新选择
                        IDataEntityProperty fieldProp = filterField.getFieldProp();
                        // Date, time, date-time, modify-date and create-date fields are accepted
                        // with no action; any other type clears the relation and shows a tip
                        // naming the field.
                        if(fieldProp instanceof DateProp || fieldProp instanceof TimeProp
                                || fieldProp instanceof DateTimeProp || fieldProp instanceof ModifyDateProp
                                || fieldProp instanceof CreateDateProp){
                        }else{
                            LocaleString caption = filterField.getCaption();
                            String format = String.format(ResManager.loadKDString("当前匹配关系“%1$s”与您选择的交易明细匹配字段“%2$s”不匹配，请重新选择。", "MatchPlanPlugin_6", "fi-cas-formplugin"),
                                    ResManager.loadKDString("相差小于", "MatchPlanPlugin_16", "fi-cas-formplugin"), caption);
                            model.setValue("relation", null);
                            this.getView().showTipNotification(format);
                        }
                    }
                }
            }
            else if(MatchPlanEnum.LIKE.getValue().equals(newValue) || MatchPlanEnum.LIKEBOTH.getValue().equals(newValue)
                    || MatchPlanEnum.LIKERIGHT.getValue().equals(newValue)){
                // 获取交易明细的字段
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                // 选择的交易明细的字段
                for(FilterField filterField : filterFields){
                    if(filterField.getFullFieldName().equals(model.getValue("transdetailfields"))){
                        // 若当前新增的匹配关系与之前选择的交易明细字段不匹配则提示，并重新设置匹配关系
                        IDataEntityProperty fieldProp = filterField.getFieldProp();
                        // All three fuzzy relations need a text field; anything that is not a
                        // TextProp clears the relation with a tip.
                        if(!(fieldProp instanceof TextProp)){
                            LocaleString caption = filterField.getCaption();
                            String format = String.format(ResManager.loadKDString("当前匹配关系“%1$s”与您选择的交易明细匹配字段“%2$s”不匹配，请重新选择。", "MatchPlanPlugin_6", "fi-cas-formplugin"),
                                    ResManager.loadKDString("模糊匹配", "MatchPlanPlugin_11", "fi-cas-formplugin"), caption);
                            model.setValue("relation", null);
                            this.getView().showTipNotification(format);
                        }
                    }
                }
            }
        } else if ("transdetailfields".equals(name)) {
            // 交易明细匹配字段
            model.setValue("relation", null); //重置匹配关系
            // A new transaction-detail field resets both the relation and the day count, so the
            // relation has to be picked again and checked against the new field.
            model.setValue("num", null);
        }
    }

    /***
     * 获取外汇换汇单业务字段下拉框
     * @param ap 外汇换汇ap
     */
    private void getExchangBillFieldColumn(String ap){
        ComboEdit bizFieldsCombo = this.getControl("bizfields");
        List<ComboItem> comboItems = new ArrayList();
        // Fields come from the exchange bill entity but are kept only when they sit in the chosen
        // panel or in fs_baseinfo.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_exchangebill");
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        String id = MetadataDao.getIdByNumber("cas_exchangebill", MetaCategory.Form);
        //根据id读取cas_exchangebill的元数据
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        // Keeps the form items keyed by ap or "fs_baseinfo"; checkContains casts them to fieldset
        // panels.
        List<ControlAp<?>> items = formMeta.getItems().stream().filter(i -> ap.equals(i.getKey()) || "fs_baseinfo".equals(i.getKey())).collect(Collectors.toList());

        for(FilterField field : filterFields){
            boolean aliasEmpty = field.isFieldPropAliasEmpty();
            // Fields with an empty alias are skipped, as in the other drop-down builders.
            if (!aliasEmpty){
                String fullFieldName = field.getFullFieldName();
                if(checkContains(fullFieldName, items)){
                    LocaleString caption = field.getCaption();
                    ComboItem item = new ComboItem(caption, fullFieldName);
                    comboItems.add(item);
                }
            }
        }
        // Replaces the bizfields options; it is called on its own, not alongside getFieldColum.
        bizFieldsCombo.setComboItems(comboItems);
    }

    /**
     * 判断当前字段是否存在于当前ap
     * @param fullFieldName 全字段名
     * @param items 字段集合
     */
    private boolean checkContains(String fullFieldName, List<ControlAp<?>> items){
        for (ControlAp<?> item : items){
            // Each item is cast to a fieldset panel, so a matched item of another kind would throw
            // ClassCastException.
            FieldsetPanelAp<? extends ControlAp<?>> apFieldsetPanelAp = (FieldsetPanelAp<? extends ControlAp<?>>) item;
            List<ControlAp<?>> fields = apFieldsetPanelAp.getItems();
            for (ControlAp<?> filed : fields){
                // Prefix test, so a full name such as "buyingcurrency.number" matches a panel
                // field keyed "buyingcurrency".
                if (fullFieldName.startsWith(filed.getKey())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取单据下拉框
     * @param pageStr 单据key
     * @param matchByEntry 是否按分录匹配
     */
    private void getFieldColum(String pageStr,boolean matchByEntry) {
        ComboEdit fields = this.getControl("bizfields");
        List<ComboItem> items = new ArrayList();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pageStr);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);

        // 不按分录匹配时跳过分录字段
        fieldLoop:
        for(FilterField field : filterFields) {
            boolean aliasEmpty = field.isFieldPropAliasEmpty();
            if (!aliasEmpty){
                LocaleString caption = field.getCaption();
                String fullFieldName = field.getFullFieldName();
                // The dotted full name is split and each part is looked up on the main entity
                // type; e.g. "entry.e_amount" gives "entry" and "e_amount".
                String[] propNameArr = fullFieldName.split("\\.");
                for (String propName : propNameArr){
                    DynamicProperty property = entityType.getProperty(propName);
                    // If any part resolves to an entry property, the field is left out unless
                    // matching by entry; parts not found on the main type do not cause a skip.
                    if (property instanceof EntryProp){
                        if (!matchByEntry){
                            continue fieldLoop;
                        }
                    }
                }
                // The option shows the caption and stores the full dotted name, the value later
                // saved in bizfields.
                ComboItem item = new ComboItem(caption, fullFieldName);
                items.add(item);
            }
        }
        // Replaces the bizfields options with fields of the given bill entity.
        fields.setComboItems(items);
    }

    /***
     * 获取银行对账单交易明细下拉框
     */
    private void initFieldColumn(){
        // Fills the transdetailfields options from the transaction-detail entity; propertyChanged
        // and returnDataToParent look up the same entity by full field name.
        ComboEdit fields = this.getControl("transdetailfields");
        List<ComboItem> items = new ArrayList();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        for(FilterField field : filterFields){
            boolean aliasEmpty = field.isFieldPropAliasEmpty();
            // Fields with an empty alias are left out of the options.
            if (!aliasEmpty) {
                LocaleString caption = field.getCaption();
                String fullFieldName = field.getFullFieldName();
                ComboItem item = new ComboItem(caption, fullFieldName);
                items.add(item);
            }
        }
        fields.setComboItems(items);
    }

}
