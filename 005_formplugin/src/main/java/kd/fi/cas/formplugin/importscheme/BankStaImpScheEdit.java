/*
 * Edits a bank-statement import scheme. A flat mapping entry is the stored source, and two display
 * entries, main and second, are derived from it. After data binding and after each save the two
 * derived entries are rebuilt by reloadSplitEntityData; when the flat entry has no matching rows,
 * built-in default field lists are used instead. The preset scheme then has its name, description
 * and mapping columns disabled. Changing the format rule on the transtime row adds or removes two
 * rows that split the date and the time. On close the derived entries are emptied and, if the flat
 * entry has rows, a save runs with a flag that makes afterDoOperation skip its reload.
 */
package kd.fi.cas.formplugin.importscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.cas.formplugin.importscheme.importhelper.ImportSchemeSupplier;
import kd.fi.cas.util.EmptyUtil;

/**
 * @description:银行对账单导入规则
 */
public class BankStaImpScheEdit extends AbstractBasePlugIn {

    /**
     * Key of the flat mapping entry; it holds the same value as ENTRYENTITY, so both constants
     * address the same grid.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Basedata field whose lookup list is narrowed in initF7 and whose value change is routed to
     * ruleChange.
     */
    private static final String FIELD_RULE = "fieldrule";
    /**
     * The billfield value of the only row whose rule change adds or removes the split date and
     * time rows.
     */
    private static final String TRANSTIME = "transtime";
    public static final String NAME = "name";
    public static final String DESC = "desc";
    public static final String BILLFIELDNAME = "billfieldname";
    public static final String COLUMNNAME = "columnname";
    /**
     * Keys for the main and second copies of the name and column fields, disabled per row when the
     * preset scheme is shown.
     */
    public static final String BILLFIELDNAME_MAIN = "billfieldname_main";
    public static final String COLUMNNAME_MAIN = "columnname_main";
    public static final String BILLFIELDNAME_SECOND = "billfieldname_second";
    public static final String COLUMNNAME_SECOND = "columnname_second";

    /**
     * Entry keys: the flat source entry plus the two derived entries that reloadSplitEntityData
     * rebuilds from it.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTRYENTITY_MAIN = "entryentity_main";
    public static final String ENTRYENTITY_SECOND = "entryentity_second";

    public static final String CONDITION_MAIN = "condition_main" ;
    public static final String CONDITION_SECOND = "condition_second" ;

    public static final String DESCRIPTION_MAIN = "description_main";
    public static final String DESCRIPTION_SECOND = "description_second";

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener must be attached here, before the user can open the lookup, so that
        // every selection on fieldrule is filtered.
        initF7();
    }

    /**
     * For the row being edited, only rules whose extendfield contains that row's billfield are
     * listed, sorted by createtime; for example, a row with billfield transtime gets the filter
     * extendfield like %transtime%.
     */
    private void initF7() {
        final BasedataEdit fieldruleF7 = (BasedataEdit) getControl(FIELD_RULE);
        // 格式转 转换规则限制
        fieldruleF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            int row = beforeF7SelectEvent.getRow();
            // The event's row index picks the flat entry row, so each row's lookup is filtered by
            // its own billfield rather than by the focused row.
            DynamicObject rowObject = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("extendfield", "like", "%" + rowObject.getString("billfield") + "%"));
            showParameter.getListFilterParameter().setOrderBy("createtime");
        });
    }

    public void afterBindData(EventObject e) {
         // The reload must come first, because the lock below reads the row counts of the main and
         // second entries, which are only final once they have been rebuilt.
         reloadSplitEntityData();
        // 预置规则修改为：禁止修改
         lockFieldWhenLoadDefaultScheme() ;
    }

    /**
     * 手动保存单据
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Both derived entries are cleared before the save is invoked, so the save that follows
        // sees them empty.
        super.beforeClosed(e);
        //清空二级数据
        DynamicObjectCollection entryEntity_main = this.getModel().getEntryEntity(BankStaImpScheEdit.ENTRYENTITY_MAIN);
        entryEntity_main.clear();
        DynamicObjectCollection entryEntity_second = this.getModel().getEntryEntity(BankStaImpScheEdit.ENTRYENTITY_SECOND);
        entryEntity_second.clear();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(BankStaImpScheEdit.ENTRYENTITY);
        // With no rows in the flat entry nothing is saved and the flag stays false, so later saves
        // still trigger the reload.
        if (entryEntity.size() == 0){
            return;
        }
        // The flag is set before invoking save so that afterDoOperation returns early for this
        // save; nothing shown here resets it to false.
        isSaveBeforeExit = true;
        OperateOption op = OperateOption.create();
        op.setVariableValue("isCancle", "1");
        this.getView().invokeOperation("save",op);
    }

    /**
     * Set only in beforeClosed; once it is true, afterDoOperation skips the reload for every
     * operation.
     */
    private boolean isSaveBeforeExit;

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (isSaveBeforeExit){
            return;
        }
        // Only the save operation rebuilds the derived entries, because they are display copies of
        // the flat entry and must follow its saved state.
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            reloadSplitEntityData();
        }
    }

    /**
     * 获取值改变事件
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed property's key; only fieldrule has a handler, and all other
        // fields are ignored.
        switch (e.getProperty().getName()) {
            case FIELD_RULE:
                ruleChange(e);
                break;
            default:
                break;
        }

    }

    /**
     *  将 设置为显示的 铺到 二级的分录中
     */
    private void reloadSplitEntityData(){
        // Empties both derived entries, then refills main from flat rows with category "1" and
        // isshow true, and second from rows with category "2". Either entry falls back to its
        // default field list when no source row matches, so the grids are never left empty after a
        // reload.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(BankStaImpScheEdit.ENTRYENTITY_MAIN);
        entryEntity.clear() ;

        DynamicObjectCollection entryEntity_second = this.getModel().getEntryEntity(BankStaImpScheEdit.ENTRYENTITY_SECOND);
        entryEntity_second.clear() ;

        // Refreshing after the clear pushes the emptied grids to the client before the new rows
        // are created.
        this.getView().updateView(BankStaImpScheEdit.ENTRYENTITY_MAIN);
        this.getView().updateView(BankStaImpScheEdit.ENTRYENTITY_SECOND);

        // 获取设置和显示的 数据
        DynamicObjectCollection _entryEntity = this.getModel().getEntryEntity(BankStaImpScheEdit.ENTRYENTITY);
        // Main rows need both category "1" and a true isshow, so a category-1 row with isshow
        // false is not copied.
        List<DynamicObject> entityMain = _entryEntity.stream().filter(dy -> {
            return dy.get("category").equals("1") && dy.getBoolean("isshow");
        }).collect(Collectors.toList());

        // 加载主从表 设置为显示的数据
        if (entityMain.size() > 0) {
            // Each selected flat row becomes one main row, with ten values copied into the
            // same-named fields carrying the _main suffix.
            for (DynamicObject dyMain : entityMain) {
                int row =this.getModel().createNewEntryRow(BankStaImpScheEdit.ENTRYENTITY_MAIN);
                this.getModel().setValue("billfield_main",dyMain.get("billfield"),row);
                this.getModel().setValue("billfieldname_main",dyMain.get("billfieldname"),row);
                this.getModel().setValue("columnname_main",dyMain.get("columnname"),row);
                this.getModel().setValue("columnname1_main",dyMain.get("columnname1"),row);
                this.getModel().setValue("columnname2_main",dyMain.get("columnname2"),row);
                this.getModel().setValue("columnname3_main",dyMain.get("columnname3"),row);
                this.getModel().setValue(BankStaImpScheEdit.DESCRIPTION_MAIN,dyMain.get("description"),row);
                this.getModel().setValue("mustrecord_main",dyMain.get("mustrecord"),row);
                this.getModel().setValue("condition_main",dyMain.get("condition"),row);
                this.getModel().setValue("isshow_main",dyMain.get("isshow"),row);
            }
        }else {
            // 加载 主表默认的info
            for (Map.Entry<String,String> entry:DEFAULT_FIELD_MAIN.entrySet()){
                String key = entry.getKey();
                String name = entry.getValue();

                int row =this.getModel().createNewEntryRow(BankStaImpScheEdit.ENTRYENTITY_MAIN);
                //日期，摘要，必录
                if (Arrays.asList("bizdate", "description").contains(key)) {
                    // Only the bizdate and description defaults are marked as must-record with the
                    // value "1"; the other 17 keep the field's default value.
                    this.getModel().setValue("mustrecord_main", "1", row);
                }
                this.getModel().setValue("billfield_main",key,row);
                this.getModel().setValue("billfieldname_main",name,row);
                // The description map has no entry for most keys, such as settlementnumber, so
                // those rows receive null from HashMap.get.
                this.getModel().setValue(BankStaImpScheEdit.DESCRIPTION_MAIN,DEFAULT_FIELD_DESC.get(key),row);
            }
        }

        // Unlike the main filter, the second filter checks only category "2", so rows with isshow
        // false are copied as well.
        List<DynamicObject> entitySecond = _entryEntity.stream().filter(dy -> {
            return dy.get("category").equals("2") ;
        }).collect(Collectors.toList());

        // 加载 从表 设置为显示的数据
        if (entitySecond.size() > 0) {
            // Each category-2 row becomes one second row, with values copied into the fields
            // carrying the _second suffix.
            for (DynamicObject dySecond : entitySecond) {
                int row =this.getModel().createNewEntryRow(BankStaImpScheEdit.ENTRYENTITY_SECOND);
                this.getModel().setValue("billfield_second",dySecond.get("billfield"),row);
                this.getModel().setValue("billfieldname_second",dySecond.get("billfieldname"),row);
                this.getModel().setValue("columnname_second",dySecond.get("columnname"),row);
                this.getModel().setValue("columnname1_second",dySecond.get("columnname1"),row);
                this.getModel().setValue("columnname2_second",dySecond.get("columnname2"),row);
                this.getModel().setValue("columnname3_second",dySecond.get("columnname3"),row);
                this.getModel().setValue(BankStaImpScheEdit.DESCRIPTION_SECOND,dySecond.get("description"),row);
                this.getModel().setValue("mustrecord_second",dySecond.get("mustrecord"),row);
                this.getModel().setValue("mustrecord_second",dySecond.get("mustrecord"),row);
                this.getModel().setValue("condition_second",dySecond.get("condition"),row);
                this.getModel().setValue("condition_second",dySecond.get("condition"),row);
                this.getModel().setValue("isshow_second",dySecond.get("isshow"),row);
            }
        }else{
            // 加载 从表的默认的info
            for (Map.Entry<String,String> entry:DEFAULT_FIELD_SECOND.entrySet()){
                String key = entry.getKey();
                String name = entry.getValue();

                int row =this.getModel().createNewEntryRow(BankStaImpScheEdit.ENTRYENTITY_SECOND);
                //日期，摘要，必录
                if (Arrays.asList("bizdate", "description").contains(key)) {
                    this.getModel().setValue("mustrecord_second", "1", row);
                }
                this.getModel().setValue("billfield_second",key,row);
                this.getModel().setValue("billfieldname_second",name,row);
                this.getModel().setValue(BankStaImpScheEdit.DESCRIPTION_SECOND,DEFAULT_FIELD_DESC.get(key),row);
            }
        }
        // A second refresh shows the rebuilt rows after all the setValue calls.
        this.getView().updateView(BankStaImpScheEdit.ENTRYENTITY_MAIN);
        this.getView().updateView(BankStaImpScheEdit.ENTRYENTITY_SECOND);
    }

    /**
     * load default scheme form show status
     */
    private void lockFieldWhenLoadDefaultScheme() {
        // Locking applies only when the loaded record's primary key, as a string, equals the
        // preset scheme id, so user-created schemes stay editable.
        if (this.getModel().getDataEntity(true).getPkValue().toString()
                .equals(ImportSchemeSupplier.getPresetSchemeId().toString())) {
            this.getView().setEnable(false, NAME);
            this.getView().setEnable(false, DESC);

            //columnname,condition description
            int cnt = this.getModel().getEntryEntity(BankStaImpScheEdit.ENTRYENTITY).size() ;
            // Disables the listed fields cell by cell for each existing row; rows added afterwards
            // are not covered.
            for (int i = 0; i < cnt; i++) {
                this.getView().setEnable(false, i,
                        new String[] { BILLFIELDNAME, COLUMNNAME ,CONDITION_MAIN,DESCRIPTION_MAIN});
            }

            // The count is taken from the already rebuilt main entry, which is why afterBindData
            // calls this method after reloadSplitEntityData.
            cnt = this.getModel().getEntryEntity(BankStaImpScheEdit.ENTRYENTITY_MAIN).size();
            for (int i = 0; i < cnt; i++) {
                this.getView().setEnable(false, i,
                        new String[] { BILLFIELDNAME_MAIN, COLUMNNAME_MAIN,CONDITION_SECOND,DESCRIPTION_SECOND});
            }

            cnt = this.getModel().getEntryEntity(BankStaImpScheEdit.ENTRYENTITY_SECOND).size();
            for (int i = 0; i < cnt; i++) {
                this.getView().setEnable(false, i,
                        new String[] { BILLFIELDNAME_SECOND, COLUMNNAME_SECOND });
            }
        }
    }

    /**
     * 格式化转换选择规则时，交易时间根据选择来显示是否隐藏规则
     *
     * @param e
     */
    private void ruleChange(PropertyChangedArgs e) {
        // Only the first change in the change set is read, so the entry row and the new rule both
        // come from that single change.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject dorpObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // Clearing the rule does nothing, so split rows added earlier are kept until another rule
        // is chosen.
        if (EmptyUtil.isEmpty(dorpObject)) {
            return;
        }

        DynamicObject entryRow = changeData.getDataEntity();
        // Rule changes on rows other than transtime are ignored.
        if (TRANSTIME.equals(entryRow.getString("billfield"))) {
            // The date-time rule appends two must-record rows at the end of the flat entry,
            // transtime_date and transtime_time, each with its own localized name and description.
            if ("date-time".equals(dorpObject.getString("number"))) {
                EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
                // 当格式转换选择的值为 年月日，交易时间下就显示两个数据 年月日、时分秒
                int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                this.getModel().setValue("mustrecord", "1", row);
                this.getModel().setValue("billfield", "transtime_date", row);
                this.getModel().setValue("billfieldname", ResManager.loadKDString("交易时间-年月日", "BankStaImpScheEdit_22", "fi-cas-formplugin"), row);
                this.getModel().setValue("description", ResManager.loadKDString("对应文件列名为年月日格式的交易日期", "BankStaImpScheEdit_23", "fi-cas-formplugin"), row);

                row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                this.getModel().setValue("mustrecord", "1", row);
                this.getModel().setValue("billfield", "transtime_time", row);
                this.getModel().setValue("billfieldname", ResManager.loadKDString("交易时间-时分秒", "BankStaImpScheEdit_24", "fi-cas-formplugin"), row);
                this.getModel().setValue("description", ResManager.loadKDString("对应文件列名为时分秒格式的交易时间", "BankStaImpScheEdit_25", "fi-cas-formplugin"), row);
                // columnnamecolumnname 不是指columnnamecolumnname_entry而是表单上的文本编辑器的标识
                entryGrid.focusCell(row, "columnnamecolumnname");
            } else {
                // 切换为其他格式转换时，删除交易时间新增的两行
                int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
                // Indices are collected as strings and then parsed back to ints for
                // deleteEntryRows; for example, split rows at positions 5 and 6 yield "5" and "6",
                // then [5, 6].
                List<String> rowIndexs = new ArrayList<>(2);
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject row = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
                    // Rows are matched by billfield rather than by position, so the split rows are
                    // found wherever they sit in the grid.
                    if (Arrays.asList("transtime_date", "transtime_time").contains(row.getString("billfield"))) {
                        rowIndexs.add(String.valueOf(i));
                    }
                }
                // When no split rows exist, such as on a first switch to a non date-time rule,
                // nothing is deleted.
                if (CollectionUtils.isEmpty(rowIndexs)) {
                    return;
                }
                int[] rows = rowIndexs.stream().mapToInt(Integer::parseInt).toArray();
                this.getModel().deleteEntryRows(ENTRY_ENTITY, rows);
            }
        }
    }

    //主表默认信息
    private static Map<String, String> DEFAULT_FIELD_MAIN = new LinkedHashMap<String, String>() {
        {

            // The map's insertion order sets the row order of the default main entry, and the keys
            // become billfield_main values.
            put("bizdate", ResManager.loadKDString("日期", "BankStaImpScheEdit_0", "fi-cas-formplugin"));
            put("description", ResManager.loadKDString("摘要", "BankStaImpScheEdit_1", "fi-cas-formplugin"));
            put("settlementnumber", ResManager.loadKDString("结算号", "BankStaImpScheEdit_9", "fi-cas-formplugin"));
            put("debitamount", ResManager.loadKDString("借方金额（支出）", "BankStaImpScheEdit_2", "fi-cas-formplugin"));
            put("creditamount", ResManager.loadKDString("贷方金额（收入）", "BankStaImpScheEdit_3", "fi-cas-formplugin"));
            put("balanceamt", ResManager.loadKDString("余额", "BankStaImpScheEdit_4", "fi-cas-formplugin"));
            put("oppunitname", ResManager.loadKDString("对方户名", "BankStaImpScheEdit_5", "fi-cas-formplugin"));
            put("oppaccountnumber", ResManager.loadKDString("对方账号", "BankStaImpScheEdit_7", "fi-cas-formplugin"));
            put("oppbank", ResManager.loadKDString("对方开户行", "BankStaImpScheEdit_6", "fi-cas-formplugin"));
            put("bankvouvherno", ResManager.loadKDString("明细流水号", "BankStaImpScheEdit_11", "fi-cas-formplugin"));
            put("tradenumber", ResManager.loadKDString("业务参考号", "BankStaImpScheEdit_14", "fi-cas-formplugin"));
            put("settlementtype", ResManager.loadKDString("结算方式", "BankStaImpScheEdit_8", "fi-cas-formplugin"));
            put("bankcheckflag", ResManager.loadKDString("对账标识码", "BankStaImpScheEdit_10", "fi-cas-formplugin"));
            put("sequencenumber", ResManager.loadKDString("排序号", "BankStaImpScheEdit_12", "fi-cas-formplugin"));
            put("cashier", ResManager.loadKDString("柜员", "BankStaImpScheEdit_13", "fi-cas-formplugin"));
            put("ratesdate", ResManager.loadKDString("起息日", "BankStaImpScheEdit_15", "fi-cas-formplugin"));
            put("use", ResManager.loadKDString("用途", "BankStaImpScheEdit_31", "fi-cas-formplugin"));
            put("postscript", ResManager.loadKDString("附言", "BankStaImpScheEdit_32", "fi-cas-formplugin"));
            put("note", ResManager.loadKDString("备注", "BankStaImpScheEdit_33", "fi-cas-formplugin"));
        }
    };

    // 附加表默认信息
    private static Map<String, String> DEFAULT_FIELD_SECOND = new LinkedHashMap<String, String>() {
        {

            // Default second-entry fields. The payer and payee groups reuse the same three labels,
            // so their rows show identical names and differ only by billfield.
            put("credit_debit_flag", ResManager.loadKDString("收支标识列名", "BankStaImpScheEdit_27", "fi-cas-formplugin"));
            put("credit_flag", ResManager.loadKDString("收入标识", "BankStaImpScheEdit_28", "fi-cas-formplugin"));
            put("debit_flag", ResManager.loadKDString("支出标识", "BankStaImpScheEdit_29", "fi-cas-formplugin"));
            put("credit_or_debit", ResManager.loadKDString("借方金额/贷方金额", "BankStaImpScheEdit_30", "fi-cas-formplugin"));
            put("payername", ResManager.loadKDString("对方户名", "BankStaImpScheEdit_5", "fi-cas-formplugin"));
            put("payeraccountnumber", ResManager.loadKDString("对方账号", "BankStaImpScheEdit_7", "fi-cas-formplugin"));
            put("payerbank", ResManager.loadKDString("对方开户行", "BankStaImpScheEdit_6", "fi-cas-formplugin"));

            put("payeeName", ResManager.loadKDString("对方户名", "BankStaImpScheEdit_5", "fi-cas-formplugin"));
            put("payeeaccountnumber", ResManager.loadKDString("对方账号", "BankStaImpScheEdit_7", "fi-cas-formplugin"));
            put("payeebank", ResManager.loadKDString("对方开户行", "BankStaImpScheEdit_6", "fi-cas-formplugin"));
        }
    };


    /**
     * Default description per billfield, read by the fallback loops. debitamount and creditamount
     * share one text, and bizdate and ratesdate share another.
     */
    private static Map<String, String> DEFAULT_FIELD_DESC = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put("bizdate", ResManager.loadKDString("系统字段为年月日格式，如1900-01-01。", "BankStaImpScheEdit_17", "fi-cas-formplugin"));
            put("balanceamt", ResManager.loadKDString("根据文件列名取数，没有来源时余额将缺失。", "BankStaImpScheEdit_18", "fi-cas-formplugin"));
            put("sequencenumber", ResManager.loadKDString("根据文件列名取数，没有来源时系统自动给与排序号。", "BankStaImpScheEdit_19", "fi-cas-formplugin"));
            put("ratesdate", ResManager.loadKDString("系统字段为年月日格式，如1900-01-01。", "BankStaImpScheEdit_17", "fi-cas-formplugin"));
            put("transtime", ResManager.loadKDString("对应文件列名为年月日时分秒格式，如1900-0-0100：00：00。", "BankStaImpScheEdit_21", "fi-cas-formplugin"));
            put("debitamount", ResManager.loadKDString("借贷金额相同列名时，如果有收支标识列名，请设置收支标识列名，收入标识和支出标识，否则正数表示收入，负数标识支出。", "BankStaImpScheEdit_26", "fi-cas-formplugin"));
            put("creditamount", ResManager.loadKDString("借贷金额相同列名时，如果有收支标识列名，请设置收支标识列名，收入标识和支出标识，否则正数表示收入，负数标识支出。", "BankStaImpScheEdit_26", "fi-cas-formplugin"));
        }
    };

}
