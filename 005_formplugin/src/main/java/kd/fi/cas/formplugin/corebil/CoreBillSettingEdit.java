/*
 * Edit-form plugin for a core bill setting record. It lets the user pick a core bill type, fills
 * dependent fields and combo items from that bill's entity metadata, and opens modal pickers whose
 * results come back through closedCallBack, routed by the action id that opened each picker.
 * Field-picker controls open a property tree (botp_selectfield) or a condition designer
 * (cas_condition). The add-property operations open an entity property picker, and
 * addTreeEntryProps, getPid and getParamName turn the chosen properties into parent-linked rows of
 * a tree entry. On save, claim-bill settings are checked against the write-off range list, and
 * occupy or write-back tabs that are switched off are emptied.
 */
package kd.fi.cas.formplugin.corebil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.EntityFieldTreeOption;
import kd.fi.cas.util.EntityFieldTreeResult;
import kd.fi.cas.util.EntityTreeUtil;
import kd.fi.cas.util.ExpressionType;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.StringUtil;

/**
 * 核心单据设置编辑插件
 */
public class CoreBillSettingEdit extends AbstractBasePlugIn {

    /**
     * Header fields of the occupy tab; beforeDoOperation sets each to null, together with the
     * occupytreeentry rows, when claimoccupy is off at save.
     */
    private static final String[] CLERAN_OCCUPY_PROP = {"occupyshowobject", "occupycloud", "occupyappid",
            "occupyservicename", "occupymethodname"};

    /**
     * Header fields of the write-back tab; cleared together with the rectreeentry rows when
     * writeback is off at save.
     */
    private static final String[] CLERAN_BACK_PROP = {"backkdtxnumber", "backcloud", "backappid",
            "backservicename", "backmethodname"};

    /**
     * Page-cache key for the JSON set of non-field names that fillFields accumulates and
     * showConditionForm passes to the condition form.
     */
    private static final String NON_FIELDS = "non_fields";


    /**
     * Five controls are registered: the two request field pickers, the two return tag pickers and
     * the condition button; click() refuses all of them until a core bill with a number is chosen.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"reqbillfieldprop", "reqbatchbillfieldprop", "reptag", "repbatchtag", "bizcondition"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change record is read, so for entry fields the row index is that of the
        // first changed row.
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        int entryentity = valueSet[0].getRowIndex();
        switch (propName) {
            // A new business type invalidates the chosen core bill, so the bill and every field
            // derived from it are dropped.
            case "biztype":
                getModel().setValue("corebill", null);
                clearProp();
                break;
            case "corebill":
                // clearProp runs before the null check, so removing the core bill also empties its
                // derived fields.
                clearProp();
                if (newValue == null) {
                    return;
                }
                DynamicObject coreBil = (DynamicObject) getModel().getValue("corebill");
                // The core bill's id is copied into number; afterBindData later uses number to
                // restore corebill when the reference is empty.
                getModel().setValue("number", coreBil.getString("id"));
                getModel().setValue("name", coreBil.getString("name"));
                // The entry combo is refilled for every new core bill, whatever isentrywriteoff
                // is.
                initComboValues("bizentryprop", EntityType.class);
                break;
            case "isentrywriteoff":
                Boolean value = (Boolean) getModel().getValue("isentrywriteoff");
                // Switching entry write-off on lists the core bill's entry entities; switching it
                // off only clears the chosen value and leaves the combo items as they are.
                if(value){
                    initComboValues("bizentryprop", EntityType.class);
                } else{
                    getModel().setValue("bizentryprop", null);
                }
                break;
            case "bizcondition":
                // An empty description means the condition was removed, so the hidden expression
                // and its JSON tag on the same row are cleared as well.
                if (CasHelper.isEmpty(newValue) || "".equals(newValue)) {
                    this.getModel().setValue("range_bizcondition_real", null, entryentity);
                    this.getModel().setValue("range_bizcondition_real_TAG", null, entryentity);
                }
                break;
            default:

                break;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Preset settings are opened read-only by switching the show parameter's status to VIEW.
        boolean isPreset = (boolean) getModel().getValue("ispreset");
        if(isPreset){
           getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New records start with three fixed rows in showrepentry that map the core bill id,
        // number and entry id to return tags; the third row has no batch tag. The rows are created
        // in one batch between beginInit and endInit, and the grid is refreshed explicitly
        // afterwards.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("repparamname");
        vs.addField("reptag");
        vs.addField("repbatchtag");
        vs.addRow(new Object[]{ResManager.loadKDString("核心单据ID", "CoreBillSettingEdit_1", "fi-cas-formplugin", new Object[0]), "e_corebillid", "corebillid"});
        vs.addRow(new Object[]{ResManager.loadKDString("核心单据编号", "CoreBillSettingEdit_2", "fi-cas-formplugin", new Object[0]), "e_corebillno", "corebillno"});
        vs.addRow(new Object[]{ResManager.loadKDString("核心单据行ID", "CoreBillSettingEdit_3", "fi-cas-formplugin", new Object[0]), "e_corebillentryid", null});
        model.batchCreateNewEntryRow("showrepentry", vs);
        model.endInit();
        getView().updateView("showrepentry");

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows 0 to 2 are the fixed rows from afterCreateNewData, so their columns are made
        // read-only on every bind.
        for (int i = 0; i < 3; i++) {
            getView().setEnable(false, i, new String[]{"repparamname", "repqueryfield", "reptag", "repbatchtag"});
        }
        String number = (String) getModel().getValue("number");
        DynamicObject coreBill = (DynamicObject) getModel().getValue("corebill");
        // When only the number is stored, the corebill reference is restored from it, because
        // number holds the core bill's id (see the corebill case in propertyChanged).
        if(EmptyUtil.isEmpty(coreBill) && EmptyUtil.isNoEmpty(number)){
            getModel().setValue("corebill", number);
        }
        // Combo items set by initComboValues are rebuilt on each bind while entry write-off is on.
        if((Boolean) getModel().getValue("isentrywriteoff")){
            initComboValues("bizentryprop", EntityType.class);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("save".equals(operateKey)) {
            // For claim-bill settings without business write-off, the core bill must not appear
            // among the writeoffbill values of cas_writeoffbillrange, which is queried with no
            // filter. A missing core bill, or one that is listed, cancels the save with a tip.
            if("cas_claimbill".equals(getModel().getValue("biztype")) && !(boolean)getModel().getValue("isbizwriteoff")){
                Set<String> verifyWriteOffBills = QueryServiceHelper.query("cas_writeoffbillrange", "writeoffbill", null)
                        .stream().map(dynamicObject -> dynamicObject.getString("writeoffbill"))
                        .collect(Collectors.toSet());
                DynamicObject coreBill = (DynamicObject) getModel().getValue("corebill");
                if(null == coreBill || verifyWriteOffBills.contains(coreBill.getString("number"))){
                    getView().showTipNotification(ResManager.loadKDString("关联的核心业务单据，需配置业务单据核销，请检查“关联核心单据类型配置”。", "CoreBillSettingEdit_6", "fi-cas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // Occupy and write-back configuration is kept only while its switch is on; otherwise
            // its rows and header fields are wiped before the save goes ahead.
            boolean isClaimOccupy = (boolean) getModel().getValue("claimoccupy");
            if (!isClaimOccupy) {
                clearTabInfo("occupytreeentry", CLERAN_OCCUPY_PROP);
            }
            boolean isWriteBack = (boolean) getModel().getValue("writeback");
            if (!isWriteBack) {
                clearTabInfo("rectreeentry", CLERAN_BACK_PROP);
            }
        }
    }

    /**
     * Empties the entry collection in place, then sets each listed header field to null.
     */
    private void clearTabInfo(String entryProp, String[] cleranProp) {
        getModel().getEntryEntity(entryProp).clear();
        for (String prop : cleranProp) {
            getModel().setValue(prop, null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The picker's close callback carries opKey, so closedCallBack sends the result to
        // addPropClosedCallBack. $type names the tree entry (rectreeentry or occupytreeentry), and
        // the picker echoes it back under the same key.
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if ("backaddprop".equalsIgnoreCase(opKey) || "occupyaddprop".equals(opKey)) {
            String prefix = getPreFix(opKey);
            DynamicObject showObject = (DynamicObject) getModel().getValue(prefix + "showobject");
            // showObject must be chosen before this operation runs, otherwise the picker is not opened.
            if (showObject == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择显示对象。", "CoreBillSettingEdit_8", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // The picker receives the entity to browse, multi-select mode, the target entry key
            // and the REAL_ENTRIES show mode.
            Map<String, Object> params = new HashMap<>(16);
            params.put("entityId", showObject.getPkValue());
            params.put("$isBatch", Boolean.TRUE);
            params.put("$type", prefix + "treeentry");
            params.put("$ShowProperty", "REAL_ENTRIES");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("openapi_entity_property");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(params);
            showParameter.setCaption(ResManager.loadKDString("选择对象属性", "CoreBillSettingEdit_0", "fi-cas-formplugin", new Object[0]));
            showParameter.setCloseCallBack(new CloseCallBack(this, opKey));
            getView().showForm(showParameter);
        }
    }

    /**
     * backaddprop is matched ignoring case and any other key gives occupy; for example
     * "BackAddProp" gives "rec" and "occupyaddprop" gives "occupy".
     */
    private String getPreFix(String opKey) {
        return "backaddprop".equalsIgnoreCase(opKey) ? "rec" : "occupy";
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every registered click first needs a core bill with a number. Single pickers browse the
        // biztype entity, batch pickers browse cas_batchclaim_info, and the condition button
        // browses the core bill's own entity.
        DynamicObject writeOffBill = (DynamicObject) getModel().getValue("corebill");
        if (EmptyUtil.isEmpty(writeOffBill) || EmptyUtil.isEmpty(writeOffBill.getString("number"))) {
            String showTxt = ResManager.loadKDString("请先选择核心单据类型。", "CoreBillSettingEdit_7", "fi-cas-formplugin", new Object[0]);
            getView().showTipNotification(showTxt);
            return;
        }
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            switch (key) {
                case "reqbillfieldprop":
                case "reptag":
                    String bizType = (String) getModel().getValue("biztype");
                    showBillInfo(key, bizType);
                    break;
                case "reqbatchbillfieldprop":
                case "repbatchtag":
                    showBillInfo(key, "cas_batchclaim_info");
                    break;
                case "bizcondition":
                    String fileName = "range_bizcondition_real";
                    // The condition form's callback id is range_bizcondition_real rather than the
                    // clicked key, so closedCallBack routes its result to receiveExpressionSet.
                    showCondition(key, this.getModel(), writeOffBill.getString("number"), fileName);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Results are routed by the action id given to CloseCallBack; a null return, such as
        // closing without choosing, is ignored.
        super.closedCallBack(event);
        String sourceFldKey = event.getActionId();
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (sourceFldKey) {
            case "reqbillfieldprop":
                // Only the single request field also gets a readable caption in reqbillfieldname;
                // both request pickers write to the current row of showreqentity.
                receiveSelectField((String) returnData, sourceFldKey, "reqbillfieldname", "showreqentity");
                break;
            case "reqbatchbillfieldprop":
                receiveSelectField((String) returnData, sourceFldKey, null, "showreqentity");
                break;
            case "reptag":
            case "repbatchtag":
                receiveSelectField((String) returnData, sourceFldKey, null, "showrepentry");
                break;
            case "backaddprop":
            case "occupyaddprop":
                addPropClosedCallBack(sourceFldKey, (Map<String, Object>) returnData);
                break;
            case "range_bizcondition_real":
                receiveExpressionSet(event, sourceFldKey);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void showBillInfo(String key, String bizType) {
        // Builds a property tree of bizType's main entity, without the primary key but with
        // basedata reference properties, and opens it in the field picker.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(bizType);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setIncludePKField(false);
        option.setIncludeBDRefProp(true);
        option.setSpecialTreatmentMulBDProp(false);
        option.setOnlyPhysicsField(false);

        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        showSelectFieldForm(treeNode, key);
    }

    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");

        // The tree travels as JSON in treenodes; sourceCtrlKey becomes the callback id, so the
        // chosen property name returns to the field that opened the picker.
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    private void receiveSelectField(String returnPropName, String filedProp, String fieldName, String entryName) {
        // Blank selections are ignored. The value goes to the current row of entryName; when
        // fieldName is given, a full caption is built from the biztype entity's metadata.
        if (!StringUtils.isBlank(returnPropName)) {
            int rowIndex = getModel().getEntryCurrentRowIndex(entryName);
            getModel().setValue(filedProp, returnPropName, rowIndex);
            if (fieldName != null) {
                String bizType = (String) getModel().getValue("biztype");
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(bizType);
                String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
                getModel().setValue(fieldName, fieldCaption, rowIndex);
            }
        }
    }

    private void addPropClosedCallBack(String sourceFldKey, Map<String, Object> returnData) {
        // The picker returns the selected properties under $data and the target entry key under
        // $type.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData.get("$data");
        String entryKey = (String) returnData.get("$type");
        addTreeEntryProps(sourceFldKey, entryKey, dataList);
    }

    @SuppressWarnings("unchecked")
    private void addTreeEntryProps(String sourceFldKey, String entryKey, List<Map<String, Object>> dataList) {
        // Each selected property becomes one row unless its full_number is already on a row.
        // Properties whose parent type is empty are skipped, and a missing parent row stops the
        // loop through the KDBizException from getPid, while rows created before it remain.
        String prefix = getPreFix(sourceFldKey);
        DynamicObjectCollection entryList = this.getModel()
                .getDataEntity(true)
                .getDynamicObjectCollection(entryKey);
        Set<String> propSet = entryList.stream().map(it -> it.getString(prefix + "objpropname")).collect(Collectors.toSet());
        DynamicObjectType objectType = this.getModel()
                .getEntryEntity(entryKey)
                .getDynamicObjectType();
        // Maps a parent number to its (pid, level). The map is shared across the loop, so each
        // parent row is searched for only once.
        Map<String, Pair<Long, Integer>> parentPid = new HashMap<>();
        for (Map<String, Object> data : dataList) {
            String fullNumber = (String) data.get("full_number");
            if (propSet.contains(fullNumber)) {
                continue;
            }
            Pair<Long, Integer> pair = getPid(prefix, entryKey, data, parentPid);
            if (pair == null) {
                continue;
            }
            DynamicObject entry = new DynamicObject(objectType);
            // paramtag is the short name from getParamName, which uses the level computed by
            // getPid.
            entry.set(prefix + "paramtag",
                    getParamName(fullNumber, pair.getValue(), data)
            );
            entry.set(prefix + "objpropname",
                    fullNumber
            );
            String type = getParamType((String) data.get("data_type"));
            entry.set(prefix + "paramtype", type
            );
            entry.set(prefix + "paramdes",
                    data.get("name")
            );
            // pid is the parent row's id, or 0 for a top-level property.
            entry.set("pid", pair.getKey());
            entry.set(prefix + "level", pair.getValue());
            this.getModel().createNewEntryRow(entryKey, entry);
        }
    }

    /**
     * Maps picker data types to parameter types: ml_string becomes String, REF becomes Long, and
     * others pass through, so "Entries" stays "Entries", which getPid uses to recognise entry
     * rows.
     */
    public String getParamType(String type) {
        switch (type) {
            case "ml_string":
                return "String";
            case "REF":
                return "Long";
            default:
                return type;
        }
    }

    /**
     * Builds a tag from the dotted full number. Levels below 2 join all parts with underscores, so
     * "org.number" gives "org_number". Deeper levels keep only a tail of the parts, chosen by
     * parent_data_type in the form "grandparent@parent".
     */
    public String getParamName(String name, int level, Map<String, Object> data) {
        if (name == null) {
            return null;
        }
        String[] nums = name.split("\\.");
        if (level < 2) {
            return name.replace('.', '_');
        }
        // Without a parent_data_type value, from stays 0 and all parts are joined.
        Object obj = data.get("parent_data_type");
        int from = 0;
        if (obj != null) {
            String s = dealS(obj);
            if (s != null) {
                String[] dataType = s.split("@");
                String ppDataType = dataType[0];
                String parentDataType = dataType[1];
                // Entries@REF or Entries@ml_string keeps the last two parts; for example
                // "entry.material.name" gives from 1 and "material_name".
                if ("Entries".equals(ppDataType) && ("REF".equals(parentDataType) || "ml_string".equals(parentDataType))) {
                    from = nums.length - 2;
                } else if ("ml_string".equals(parentDataType)) {
                    from = nums.length - 3;
                } else if ("Entries".equals(parentDataType)) {
                    from = nums.length - 1;
                } else {
                    // Otherwise level-1 leading parts are dropped; for example level 3 and
                    // "a.b.c.d" give from 2 and "c_d".
                    from = level - 1;
                }

            }
        }
        return String.join("_", Arrays.copyOfRange(nums, from, nums.length));
    }

    private Pair<Long, Integer> getPid(String prefix, String entryKey, Map<String, Object> map, Map<String, Pair<Long, Integer>> parentPid) {

        // Returns (pid, level) for a selected property: null when parent_data_type is empty, (0,
        // 1) for top-level properties, otherwise taken from the row of an existing parent
        // property.
        String fullNumber = (String) map.get("full_number");
        String obj = dealS(map.get("parent_data_type"));
        if (obj == null) {
            return null;
        }
        Pair<String, String> dataType = getParentDataType(obj);
        String ppDataType = dataType.getKey();
        String parentDataType = dataType.getValue();

        String[] nums = fullNumber.split("\\.");
        String parentAllType = dealS(map.get("parent_all_type"));
        if (isFirstLevel(ppDataType, parentDataType, nums, parentAllType)) {
            return new Pair<>(0L, 1);
        }

        Pair<Long, Integer> pair;
        int dotCount;
        // The direct parent is the number without its last part; for example "entry.material.name"
        // gives "entry.material".
        String parentNum = fullNumber.substring(0, fullNumber.lastIndexOf('.'));
        pair = parentPid.get(parentNum);
        if (pair != null) {
            return pair;
        }

        // The supplier re-reads the entry collection on each call instead of using the propSet
        // snapshot.
        Supplier<Stream<DynamicObject>> supplier = () -> this.getModel()
                .getDataEntity(true)
                .getDynamicObjectCollection(entryKey).stream();

        // A property directly under an entry needs a row whose objpropname is exactly parentNum;
        // the child goes one level deeper under that row's id.
        if ("Entries".equals(parentDataType)) {
            Optional<DynamicObject> optional = supplier.get().filter(it -> it.getString(prefix + "objpropname").equals(parentNum)).findFirst();
            if (optional.isPresent()) {
                pair = new Pair<>(optional.get().getLong("id"), optional.get().getInt(prefix + "level") + 1);
                parentPid.put(parentNum, pair);
                return pair;
            } else {
                // 请先添加上级属性 %1$s。
                throw new KDBizException(ResManager.loadKDString("请先添加上级属性 %1$s。", "CoreBillSettingEdit_5", "fi-cas-formplugin", new Object[]{parentNum}));
            }
        }

        // For other parents, dotCount trailing parts are stripped to reach the anchoring row; for
        // example "a.b.c" under a REF parent gives dotCount 2 and upNum "a".
        dotCount = getDotCount(ppDataType, parentDataType, parentAllType);
        String upNum = String.join(".", Arrays.copyOfRange(nums, 0, nums.length - dotCount));
        pair = parentPid.get(upNum);
        if (pair != null) {
            return pair;
        }

        Optional<DynamicObject> optional = supplier.get().filter(it -> it.getString(prefix + "objpropname").equals(upNum)).findFirst();
        if (optional.isPresent()) {
            DynamicObject up = optional.get();
            // If the anchor is an entry row, the new row becomes its child; otherwise it becomes a
            // sibling that shares the anchor's pid and level.
            pair = "Entries".equals(up.getString(prefix + "paramtype")) ?
                    new Pair<>(up.getLong("id"), up.getInt(prefix + "level") + 1) :
                    new Pair<>(up.getLong("pid"), up.getInt(prefix + "level"));
            parentPid.put(upNum, pair);
            return pair;
        } else {
            // 请先添加上级属性 %1$s。
            throw new KDBizException(ResManager.loadKDString("请先添加上级属性 %1$s。", "CoreBillSettingEdit_5", "fi-cas-formplugin", new Object[]{upNum}));
        }
    }

    public static int getDotCount(String ppDataType, String parentDataType, String parentAllType) {
        int dotCount;
        if ("ml_string".equals(parentDataType)) {
            if ("REF".equals(ppDataType)) {
                dotCount = 3;
            } else {
                dotCount = 2;
            }
        } else if ("REF".equals(ppDataType) && "REF".equals(parentDataType)) {
            dotCount = StringUtil.countMatches(parentAllType, '@');
            if (parentAllType.startsWith("@Entries@Entries")) {
                dotCount--;
            }
        } else if ("REF".equals(parentDataType)) {
            dotCount = 2;
        } else {
            dotCount = 1;
        }
        return dotCount;
    }

    public static boolean isFirstLevel(String ppDataType, String parentDataType, String[] nums, String parentAllType) {
        // A one-part number is always top level.
        if (nums.length == 1) {
            return true;
        }
        // A chain made only of REF types is top level at any depth; for example "@REF@REF" reduces
        // to ["REF"].
        List<String> list = Arrays.stream(parentAllType.split("@")).filter(CasHelper::isNotEmpty).distinct().collect(Collectors.toList());
        if (list.size() == 1 && "REF".equals(list.get(0))) {
            return true;
        }
        // Under a REF or ml_string parent, two parts are top level, and so are three parts when
        // the grandparent is also REF or ml_string.
        if ("REF".equals(parentDataType) || "ml_string".equals(parentDataType)) {
            if (nums.length == 2) {
                return true;
            } else if (nums.length == 3 && ("REF".equals(ppDataType) || "ml_string".equals(ppDataType))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits "grandparent@parent" into a pair; for example "Entries@REF" gives (Entries, REF).
     * Only the first two parts are used.
     */
    public static Pair<String, String> getParentDataType(String parentDataType) {
        String[] dataType = parentDataType.split("@");
        return new Pair<>(dataType[0], dataType[1]);
    }

    /**
     * Turns picker values into trimmed strings. BigDecimal values use toPlainString, so 1E+2 gives
     * "100"; null and blank values give null.
     */
    public static String dealS(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        String s = o.toString();
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

    private void clearProp() {
        // Clears the fields derived from the core bill; called whenever biztype or corebill
        // changes.
        getModel().setValue("name", null);
        getModel().setValue("number", null);
        getModel().setValue("bizentryprop", null);
        getModel().setValue("bizcondition", null);
    }

    /**
     * 根据核心单据类型，初始化对应下拉字段的选项
     */
    private void initComboValues(String fieldPropName, Class<?> clazz) {
        // With no core bill the combo is emptied. Otherwise the items are the core bill's entities
        // that are instances of clazz, excluding the one named after the bill and any key
        // containing "_lk"; each item's value is the entity key and its caption the entity's
        // display name.
        DynamicObject coreBill = (DynamicObject) getModel().getValue("corebill");
        if (EmptyUtil.isEmpty(coreBill) || EmptyUtil.isEmpty(coreBill.getString("number"))) {
            ComboEdit comboEdit = (ComboEdit) this.getControl(fieldPropName);
            comboEdit.setComboItems(null);
            return;
        }
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(coreBill.getString("number"));
        List<ComboItem> comboItems = new ArrayList();
        transEntityType.getAllEntities().forEach((key, propType) -> {
            if (clazz.isInstance(propType) && !propType.getName().equals(coreBill.getString("number")) && !key.contains("_lk")) {
                ComboItem comboItem = new ComboItem(new LocaleString(propType.getDisplayName().getLocaleValue()), key);
                comboItems.add(comboItem);
            }
        });
        ComboEdit comboEdit = (ComboEdit) this.getControl(fieldPropName);
        comboEdit.setComboItems(comboItems);
    }

    private void showCondition(String key, IDataModel model, String entity, String fileName) {
        // Caches the condition field tree under key, then opens the condition form for the current
        // row of entryentity, using the core bill number as the entity.
        this.fillFields(key, ExpressionType.Condition, Boolean.FALSE, null, EntityMetadataCache.getDataEntityType(entity));
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        this.showConditionForm(entryCurrentRowIndex, fileName, getPageCache().get(key), entity);
    }

    private void fillFields(String key, ExpressionType type, boolean readChildEntity, Class<?> cls, MainEntityType srcMainET) {
        // An unknown entity caches an empty tree string. Otherwise the field tree JSON is cached
        // under key, and the non-field names from each build are merged into the NON_FIELDS set,
        // so they accumulate across openings.
        if (srcMainET == null) {
            getPageCache().put(key, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(readChildEntity);
            option.setExprType(type);
            option.setFieldType(cls);

            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String toJson = SerializationUtils.toJsonString(tree);
            getPageCache().put(key, toJson);
            String nonFdStr = getPageCache().get(NON_FIELDS);
            if (nonFdStr != null) {
                Set set = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                set.addAll(result.getNonFields());
                getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(set));
            } else {
                getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
            }
        }
    }

    private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes, String entity) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_condition");

        // The saved condition JSON from the row's _TAG field is passed as formula, so the form
        // opens with the current condition; only header fields are offered.
        String conditionJson = (String) getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entity);
        showParameter.getCustomParams().put("onlyheadfield", Boolean.TRUE.toString());
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCustomParam(NON_FIELDS, getPageCache().get(NON_FIELDS));

        // The function types XML is built once per page and then reused from the page cache.
        String funcsXML = getPageCache().get("functiontypes");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            getPageCache().put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    private void receiveExpressionSet(ClosedCallBackEvent e, String expressionFldKey) {
        // A blank result clears the description; an empty bizcondition is the case propertyChanged
        // answers by clearing the hidden expression fields.
        if (e.getReturnData() != null) {
            String descFldKey = "bizcondition";
            String conditionJson = (String) e.getReturnData();
            if (kd.bos.dataentity.utils.StringUtils.isBlank(conditionJson)) {
                getModel().setValue(descFldKey, "");
            } else {
                setExpressionValue(expressionFldKey, descFldKey, conditionJson, -1);
            }
        }
    }

    private void setExpressionValue(String expressionFldKey, String descFldKey, String conditionJson, int row) {
        // Stores the raw JSON in the _TAG field and the condition's translated text in the
        // description, cut to 1024 characters, so a 1500-character text keeps its first 1024. An
        // empty translation leaves the description "".
        CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        this.getModel().setValue(expressionFldKey + "_TAG", conditionJson, row);
        String desp = "";
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
            desp = filterObj.getExprTran();
        }
        if (desp.length() > 1024) {
            desp = desp.substring(0, 1024);
        }

        this.getModel().setValue(descFldKey, desp, row);
    }


}
