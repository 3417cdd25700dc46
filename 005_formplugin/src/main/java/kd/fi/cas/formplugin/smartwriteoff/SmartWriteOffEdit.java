/*
 * Backs an edit form for write-off matching rules: the user picks a flow direction and a write-off
 * bill, and per-row match plans and conditions are edited in modal child forms. Picking a bill is
 * blocked until a direction is set, and changing either one wipes the dependent header fields and
 * the rule rows, then rebuilds the field combos from that bill's entity metadata. Each child form
 * returns through closedCallBack, routed by the action id it was opened with. The result lands in
 * the current row as a display text cut to 1024 characters plus the full JSON in a matching _TAG
 * field. The page cache carries field trees, the accumulated non-field set and the function-type
 * XML between calls.
 */
package kd.fi.cas.formplugin.smartwriteoff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.EntityFieldTreeOption;
import kd.fi.cas.util.EntityFieldTreeResult;
import kd.fi.cas.util.EntityTreeUtil;
import kd.fi.cas.util.ExpressionType;

/**
 *  匹配规则设置
 */
public class SmartWriteOffEdit extends AbstractBasePlugIn {

    /**
     * Action id of the match plan form; closedCallBack compares against it to know the return is a
     * plan and not a condition.
     */
    private static final String CALLBACK_KEY_1 = "back_matchplan";

    /**
     * Page cache key for a JSON set of non-field names, merged across every fillFields call and
     * handed to each condition form.
     */
    private static final String NON_FIELDS = "non_fields";

    @Override
    public void registerListener ( EventObject e ) {
        // Registers the four buttons that click switches on, then hooks the organisation picker.
        super.registerListener( e );
        this.addClickListeners( "e_matchplan" ,"e_detailcondition" ,"e_bizcondition" ,"bizcondition");
        this.fillOrgF7();
    }

    /**
     * Rows added to the rule entry start with match-by-entry ticked when the chosen bill's core
     * bill setting has isentrywriteoff set; otherwise they keep their default.
     */
    @Override
    public void afterAddRow ( AfterAddRowEventArgs e ) {
        super.afterAddRow( e );
        String entryKey = e.getEntryProp().getName();
        if ("entryentity".equals( entryKey )){
            String writeOffBillNum = (String) this.getModel().getValue( "writeoffbill" );
            // The setting is queried on every row add, so a bill change takes effect on the next
            // added row without any cached state.
            DynamicObject coreBillConfig = getCoreBillConfig( writeOffBillNum );
            if (EmptyUtil.isNoEmpty( coreBillConfig ) && coreBillConfig.getBoolean( "isentrywriteoff" )){
                Arrays.stream( e.getRowDataEntities() ).forEach( m -> m.getDataEntity().set( "e_matchbyentry" , true ) );
                // Refreshes the entry so the ticked flags set straight on the data entities become
                // visible.
                this.getView().updateView( "entryentity" );
            }
        }
    }

    /**
     * Limits the u_org picker on org_entry to organisations the current user is authorised for on
     * the write-off rule, minus those already chosen on other rows.
     */
    private void fillOrgF7 () {
        BasedataEdit uOrgF7 = this.getControl( "u_org" );
        uOrgF7.addBeforeF7SelectListener( evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

            // Computed on each picker open, so permission changes show up without reloading the
            // form.
            List<Long> orgList = OrgHelper.getAuthorizedBankOrgId( Long.valueOf( RequestContext.get().getCurrUserId() ) ,
                    "cas_writeoff_rule" , "47156aff000000ac" );
            showParameter.setCustomParam( "range" , orgList );

            DynamicObjectCollection uEntryDOC = getModel().getEntryEntity( "org_entry" );
            // The row being edited is skipped below, so reopening the picker on a filled row still
            // lists its own org; with A on row 0 and B on row 1, opening row 1 filters "not in
            // [A]".
            int row = evt.getRow();
            if (EmptyUtil.isNoEmpty( uEntryDOC )){
                // exclude orgs already chosen on other rows
                List<Long> yetChooseIdList = new ArrayList<>( 10 );
                for (int i = 0 ; i < uEntryDOC.size() ; i++){
                    DynamicObject uEntryDO = uEntryDOC.get( i );
                    if (i != row && EmptyUtil.isNoEmpty( uEntryDO ) && EmptyUtil.isNoEmpty( uEntryDO.getDynamicObject( "u_org" ) )){
                        yetChooseIdList.add( (Long) uEntryDO.getDynamicObject( "u_org" ).getPkValue() );
                    }
                }
                // Both conditions are joined with and: authorised and not yet used elsewhere.
                showParameter.getListFilterParameter().getQFilters().add( new QFilter( "id" , "in" , orgList ).and( new QFilter( "id" , "not in" , yetChooseIdList ) ) );
            }else {
                // With no org rows yet, only the authorisation filter applies.
                showParameter.getListFilterParameter().getQFilters().add( new QFilter( "id" , "in" , orgList ) );
            }

        } );
    }


    @Override
    public void click ( EventObject evt ) {
        super.click( evt );
        // Every button below needs the bill, since plan and condition forms are built from its
        // entity; without one the click stops with a tip.
        Control con = (Control) evt.getSource();
        final String key = con.getKey();
        final IDataModel model = this.getModel();
        String writeOffBillNumber = (String) model.getValue( "writeoffbill" );
        if (EmptyUtil.isEmpty( writeOffBillNumber )) {
            this.getView().showTipNotification( ResManager.loadKDString( "请先选择核销业务单据。" , "SmartWriteOffEdit_0" , "fi-cas-formplugin" , new Object[0] ) );
            return;
        }
        switch (key){
            case "e_matchplan":
                // Plan and conditions always target the entry's current row; the callback later
                // reads the same index.
                int index = model.getEntryCurrentRowIndex( "entryentity" );
                Object value = model.getValue( "e_matchplan_real_TAG" , index );
                Object matchByEntry = model.getValue( "e_matchbyentry" , index );
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId( "cas_writeoffmatchplan" );
                showParameter.setCustomParam( "biztype" , writeOffBillNumber );
                showParameter.setCustomParam( "writeoff" , true );
                showParameter.setCustomParam( "direction" , model.getValue( "direction" ) );
                // The stored plan JSON is passed only when present, so a fresh row opens an empty
                // plan.
                if (value != null){
                    showParameter.setCustomParam( "matchplanInfo" , value );
                }
                showParameter.setCustomParam( "matchByEntry" , matchByEntry );
                // The return is routed back through closedCallBack under CALLBACK_KEY_1.
                showParameter.setCloseCallBack( new CloseCallBack( this , CALLBACK_KEY_1 ) );
                showParameter.getOpenStyle().setShowType( ShowType.Modal );
                this.getView().showForm( showParameter );
                break;
            case "bizcondition":
                // The field name serves both as the callback action id and as the prefix of the
                // _TAG field read for the existing condition.
                String fileName = "range_bizcondition_real";
                this.showCondition( key , model , writeOffBillNumber , fileName );
                break;
            case "e_detailcondition":
                fileName = "detailcondition_real";
                // The detail condition is built on the fixed entity bei_transdetail_cas, not on
                // the chosen bill.
                this.showCondition( key , model , "bei_transdetail_cas" , fileName );
                break;
            case "e_bizcondition":
                fileName = "bizcondition_real";
                this.showCondition( key , model , writeOffBillNumber , fileName );
                break;
            default:
                break;
        }
    }

    /**
     * fillFields must run first: it stores the field tree under the button key, which
     * showConditionForm then reads from the page cache.
     */
    private void showCondition ( String key , IDataModel model , String entity , String fileName ) {
        this.fillFields( key , ExpressionType.Condition , Boolean.FALSE , null , EntityMetadataCache.getDataEntityType( entity ) );
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex( "entryentity" );
        this.showConditionForm( entryCurrentRowIndex , fileName , this.getPageCache().get( key ) , entity );
    }

    @Override
    public void closedCallBack ( ClosedCallBackEvent e ) {
        // Dispatches on the action id: the plan key, a row-level condition field, or the header
        // range condition.
        super.closedCallBack( e );
        final String actionId = e.getActionId();
        final Object returnData = e.getReturnData();
        if (CALLBACK_KEY_1.equals( actionId )) {
            // A null return means the child form closed without confirming, and the row stays as
            // it was.
            if (returnData != null){
                IDataModel model = this.getModel();
                int index = model.getEntryCurrentRowIndex( "entryentity" );
                Map<String, Object> data = (Map) returnData;
                // matchPlanInfo is the full plan; displayInfo is the readable text shown in
                // e_matchplan.
                String matchPlanInfo = (String)data.get( "matchplanInfo" );
                String displayInfo = (String)data.get( "displayInfo" );
                // The display text is cut to its first 1024 characters; the full plan is stored
                // untruncated in e_matchplan_real_TAG below. A return map without displayInfo
                // makes displayInfo null and this line throws.
                if (displayInfo.length() > 1024){
                    model.setValue( "e_matchplan" , displayInfo.substring( 0 , 1024 ) , index );
                }else {
                    model.setValue( "e_matchplan" , displayInfo , index );
                }
                model.setValue( "e_matchplan_real_TAG" , matchPlanInfo , index );
            }
        }else if ("detailcondition_real".equals( actionId ) || "bizcondition_real".equals( actionId )){
            // Row-level conditions land in the current entryentity row.
            this.receiveExpressionSet( e ,"entryentity" , actionId );
        }else if ("range_bizcondition_real".equals( actionId )){
            // The range condition is a header field, so the overload without an entry key is used.
            this.receiveExpressionSet( e ,actionId );
        }
    }

    @Override
    public void beforeFieldPostBack ( BeforeFieldPostBackEvent e ) {
        super.beforeFieldPostBack( e );
        Control source = (Control)e.getSource();
        String key = source.getKey();
        if ("writeoffbill".equals( key )){
            String direction = (String)this.getModel().getValue( "direction" );
            if (EmptyUtil.isEmpty( direction )){
                this.getView().showTipNotification( ResManager.loadKDString( "请先选择流水方向。" , "SmartWriteOffEdit_3" , "fi-cas-formplugin" , new Object[0] ) );
                // Cancelling keeps the old bill in the model, and updateView redraws the control
                // from it so the rejected choice is not left on screen.
                e.setCancel( true );
                this.getView().updateView( key );
            }
        }
    }

    @Override
    public void propertyChanged ( PropertyChangedArgs e ) {
        // Only the first change is read, so the handler acts on one row per event.
        super.propertyChanged( e );
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        int entryentity = valueSet[0].getRowIndex();
        switch (propName){
            case "direction":
            case "writeoffbill":
                // The combos and conditions all derive from the bill's fields, so a new direction
                // or bill clears them and the rows before the combo options are rebuilt.
                this.clearWriteOffRangeProps();
                initCombos();
                break;
            case "e_detailcondition":
                // Clearing a condition's description also clears its stored expression and JSON on
                // the same row, keeping text and saved condition in step; null and empty string
                // are both treated as cleared.
                if (CasHelper.isEmpty( newValue ) || "".equals( newValue )){
                    getModel().setValue( "detailcondition_real" ,  null , entryentity );
                    getModel().setValue( "detailcondition_real_TAG" ,  null , entryentity );
                }
                break;
            case "e_bizcondition":
                if (CasHelper.isEmpty( newValue ) || "".equals( newValue )){
                    getModel().setValue( "bizcondition_real" ,  null , entryentity );
                    getModel().setValue( "bizcondition_real_TAG" ,  null , entryentity );
                }
                break;
            case "e_matchbyentry":
                // A match plan is built for a specific match-by-entry setting (passed when the
                // plan form opens), so toggling it discards the row's plan.
                getModel().setValue( "e_matchplan" ,  null , entryentity );
                getModel().setValue( "e_matchplan_real" ,  null , entryentity );
                getModel().setValue( "e_matchplan_real_tag" ,  null , entryentity );
                break;
            case "bizcondition":
                // Same pairing for the header range condition.
                if (CasHelper.isEmpty( newValue ) || "".equals( newValue )){
                    getModel().setValue( "range_bizcondition_real" ,  null , entryentity );
                    getModel().setValue( "range_bizcondition_real_TAG" ,  null , entryentity );
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData ( EventObject e ) {
        super.afterBindData( e );
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        // Existing rules keep their number, direction and bill locked, since changing the bill
        // would wipe every rule row.
        if (OperationStatus.EDIT.equals( opStatus )){
            this.getView().setEnable( false , "number" , "direction" , "writeoffbill" );
        }
        // Combo options are not stored with the data, so they are rebuilt on every bind.
        this.initCombos();
        this.initWriteOffCombos();
    }

    /**
     * Resets the header fields that point into the old bill's fields.
     */
    private void clearWriteOffRangeProps () {
        this.getModel().setValue( "bizcondition" ,  null );
        this.getModel().setValue( "bizdateprop" ,  null );
        this.getModel().setValue( "bizamountprop" ,  null );
        this.getModel().setValue( "bizcurrencyprop" ,  null );
        this.getModel().setValue( "bizaccountprop" ,  null );
        this.getModel().setValue( "enabledate" ,  null );
        this.getModel().setValue( "bizwriteoffamtprop" ,  null );

        // All rule rows are dropped and one blank row is created, so the entry is never left empty
        // after a change.
        this.getModel().deleteEntryData( "entryentity" );
        this.getModel().createNewEntryRow( "entryentity" );
    }

    /**
     * Fills each header combo with fields of the chosen bill of the given property type; the
     * currency, org and account combos are further limited to base data of the listed entity ids.
     */
    private void initCombos () {
        this.initComboValues( "bizdateprop" , DateTimeProp.class );
        this.initComboValues( "bizamountprop" , AmountProp.class );
        this.initComboValues( "bizcurrencyprop" , CurrencyProp.class , Collections.singletonList( "bd_currency" ) );
        this.initComboValues( "bizorgprop" , OrgProp.class , Collections.singletonList( "bos_org" ) );
        this.initComboValues( "bizaccountprop" , BasedataProp.class , Arrays.asList( "am_accountbank" ,"bd_accountbanks"));
    }

    private void initComboValues ( String fieldPropName , Class<?> clazz ) {
        this.initComboValues( fieldPropName , clazz , null );
    }

    /**
     * Lists the bill's fields matching clazz as combo items; with no bill selected the items are
     * cleared and nothing is queried.
     */
    private void initComboValues ( String fieldPropName , Class<?> clazz , List<String> baseDataPropNumbers ) {
        String writeOffBillNumber = (String) this.getModel().getValue( "writeoffbill" );
        if (EmptyUtil.isEmpty( writeOffBillNumber )) {
            ComboEdit comboEdit = (ComboEdit) this.getControl( fieldPropName );
            comboEdit.setComboItems( null );
            return;
        }
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType( writeOffBillNumber );
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields( transEntityType );

        List<ComboItem> comboItems = new ArrayList<>();
        boolean isBaseDataProp = EmptyUtil.isNoEmpty( baseDataPropNumbers );
        // A non-empty id list selects the base data branch; null or empty uses the filter-field
        // branch.
        if (isBaseDataProp) {
            transEntityType.getAllFields().forEach( ( key , propType ) -> {
                if (clazz.isInstance( propType )) {
                    // The cast assumes every class passed together with base data ids is a
                    // BasedataProp type.
                    BasedataProp basedataProp = (BasedataProp) propType;
                    String baseEntityId = basedataProp.getBaseEntityId();
                    if (baseDataPropNumbers.contains( baseEntityId )) {
                        String caption = basedataProp.getDisplayName().getLocaleValue();
                        String value = key;
                        // Fields inside an entry get the entry prefixed: field "account" in entry
                        // "entry" gives value "entry.account" and caption "<entry name>.<field
                        // name>".
                        if (basedataProp.getParent() instanceof EntryType) {
                            caption = basedataProp.getParent().getDisplayName().getLocaleValue() + "." + caption;
                            value = basedataProp.getParent().getName() + "." + value;
                        }
                        ComboItem comboItem = new ComboItem( new LocaleString( caption ) , value );
                        comboItems.add( comboItem );
                    }
                }
            } );
        } else {
            for (FilterField transField : transFields){
                // Filter fields with a referenced entity are skipped, leaving only fields of the
                // bill itself, and these are then matched against clazz.
                if (EmptyUtil.isEmpty( transField.getRefEntityId() )){
                    IDataEntityProperty fieldProp = transField.getFieldProp();
                    if (clazz.isInstance( fieldProp )){
                        ComboItem comboItem = new ComboItem( new LocaleString( transField.getFullFieldCaption() ) , transField.getFullFieldName() );
                        comboItems.add( comboItem );
                    }
                }
            }
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl( fieldPropName );
        comboEdit.setComboItems( comboItems );
    }

    private void initWriteOffCombos () {
        // The bill combo lists enabled core bill settings whose biztype is cas_writeoff, valued by
        // bill number and captioned by bill name.
        QFilter qFilter = new QFilter( "biztype" , "=" , "cas_writeoff" ).and( "enable" , "=" , "1" );
        DynamicObjectCollection coreBills = QueryServiceHelper.query( "cas_corebill_setting" ,
                "corebill.number number,corebill.name name" , qFilter.toArray() );
        List<ComboItem> comboItems = new ArrayList<>( coreBills.size() );
        coreBills.forEach( coreBill -> {
            ComboItem comboItem = new ComboItem( new LocaleString( coreBill.getString( "name" ) ) , coreBill.getString( "number" ) );
            comboItems.add( comboItem );
        } );
        ComboEdit comboEdit = (ComboEdit) this.getControl( "writeoffbill" );
        comboEdit.setComboItems( comboItems );
    }

    @Override
    public void beforeDoOperation ( BeforeDoOperationEventArgs args ) {
        super.beforeDoOperation( args );
        // Validation runs only for the save operation.
        if (args.getSource() instanceof AbstractOperate){
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String opKey = oper.getOperateKey();
            if (StringUtils.equals( opKey ,  "save" )){
                DynamicObjectCollection entities = getModel().getEntryEntity( "entryentity" );
                // With no rows the save is cancelled; the loop below then has nothing to check.
                if(CollectionUtils.isEmpty( entities )){
                    this.getView().showTipNotification( ResManager.loadKDString( "请填写匹配规则。" , "SmartWriteOffEdit_1" , "fi-cas-formplugin" , new Object[0] ) );
                    args.setCancel( true );
                }
                // Stops at the first row with a blank rule name or empty plan text; e_matchplan
                // holds the display text set by closedCallBack.
                for (DynamicObject entity : entities){
                    String ruleName = entity.getString( "e_rulesname" );
                    String plan = entity.getString( "e_matchplan" );
                    if (StringUtils.isBlank( ruleName ) || StringUtils.isEmpty( plan )){
                        this.getView().showTipNotification( ResManager.loadKDString( "规则项名称或匹配方案不能为空。" , "SmartWriteOffEdit_2" , "fi-cas-formplugin" , new Object[0] ) );
                        args.setCancel( true );
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds the field tree for expression editing of srcMainET and stores its JSON under key; a
     * null entity type stores an empty string.
     */
    private void fillFields ( String key , ExpressionType type , boolean readChildEntity , Class<?> cls , MainEntityType srcMainET ) {
        if (srcMainET == null)
            this.getPageCache().put( key , "" );
        else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType( srcMainET );
            option.setReadEntryEntity( readChildEntity );
            option.setExprType( type );
            option.setFieldType( cls );
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes( option );
            // readChildEntity false limits the tree to header fields, which matches the
            // onlyheadfield flag sent to the condition form.
            TreeNode tree = EntityTreeUtil.buildBillTree( result.getNodes() );
            String toJson = SerializationUtils.toJsonString( tree );
            this.getPageCache().put( key , toJson );
            String nonFdStr = this.getPageCache().get(NON_FIELDS);
            // Non-fields are merged as a union, so opening the detail condition then a bill
            // condition keeps both entities' names in the set.
            if (nonFdStr != null){
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                nonSet.addAll(result.getNonFields());
                this.getPageCache().put( NON_FIELDS , SerializationUtils.toJsonString(nonSet));
            }else {
                this.getPageCache().put( NON_FIELDS , SerializationUtils.toJsonString(result.getNonFields()));
            }
        }
    }

    /**
     * Opens the condition editor prefilled with the row's stored JSON, the entity, the field tree,
     * the non-field set and the function types.
     */
    private void showConditionForm ( int rowIndex , String sourceCtrlKey , String fieldNodes , String entity ) {
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId( "cas_condition" );

        String conditionJson = (String) getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
        showParameter.getCustomParams().put( "formula" , conditionJson );
        showParameter.getCustomParams().put( "entitynumber" , entity );
        showParameter.getCustomParams().put(
                "onlyheadfield" , Boolean.TRUE.toString() );
        showParameter.getCustomParams().put( "treenodes" , fieldNodes);

        showParameter.setCustomParam(NON_FIELDS , this.getPageCache().get( NON_FIELDS ));

        // Function types are serialised to XML once per page and served from the page cache
        // afterwards.
        String funcsXML = this.getPageCache().get( "functiontypes" );
        if (StringUtils.isBlank( funcsXML )) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML( functionTypes );
            this.getPageCache().put( "functiontypes" , funcsXML );
        }
        showParameter.getCustomParams().put( "functiontypes" , funcsXML );

        // sourceCtrlKey becomes the action id, letting closedCallBack tell which condition field
        // returned.
        showParameter.setCloseCallBack( new CloseCallBack(this ,  sourceCtrlKey) );

        showParameter.getOpenStyle().setShowType( ShowType.Modal );

        this.getView().showForm( showParameter );
    }

    /**
     * A null return means the editor was cancelled, and nothing changes.
     */
    private void receiveExpressionSet ( ClosedCallBackEvent closedCallBackEvent , String entityKey , String expressionFldKey ) {
        if (closedCallBackEvent.getReturnData() != null) {
            // The description field is picked from the expression key: detailcondition_real maps
            // to e_detailcondition, anything else to e_bizcondition.
            String descFldKey = "detailcondition_real".equals( expressionFldKey ) ? "e_detailcondition" : "e_bizcondition";
            String conditionJson = (String) closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex( entityKey );
            // A blank result clears only the description text here.
            if (StringUtils.isBlank( conditionJson )) {
                this.getModel().setValue( descFldKey , "" , row );
            } else {
                this.setExpressionValue( expressionFldKey , descFldKey , conditionJson , row );
            }
        }
    }

    private void setExpressionValue ( String expressionFldKey , String descFldKey , String conditionJson , int row ) {
        // Parses the returned JSON into a CRCondition only to read its readable text; the raw JSON
        // is what is stored in the _TAG field.
        CRCondition filterObj = SerializationUtils.fromJsonString( conditionJson , CRCondition.class );
        this.getModel().setValue( expressionFldKey + "_TAG" , conditionJson , row );

        String desp = "";
        // A whitespace-only translation leaves the description empty.
        if (StringUtils.isNotEmpty( filterObj.getExprTran().trim() )) {
            desp = filterObj.getExprTran();
        }

        // Long descriptions are cut to 1024 characters: a 1500-character text keeps its first
        // 1024, while the full condition stays in _TAG.
        if (desp.length() > 1024) {
            desp = desp.substring( 0 , 1024 );
        }

        this.getModel().setValue( descFldKey , desp , row );
    }

    /**
     * Header-level counterpart for the range condition: the description always goes to
     * bizcondition, and row -1 is passed because that field sits on the header.
     */
    private void receiveExpressionSet ( ClosedCallBackEvent e , String expressionFldKey ) {
        if (e.getReturnData() != null) {
            String descFldKey = "bizcondition";
            String conditionJson = (String) e.getReturnData();
            if (StringUtils.isBlank( conditionJson )) {
                this.getModel().setValue( descFldKey , "" );
            } else {
                this.setExpressionValue( expressionFldKey , descFldKey , conditionJson , -1 );
            }
        }
    }


    /**
     * Reads the enabled cas_writeoff core bill setting for a bill number, selecting only
     * isentrywriteoff; callers test the result for emptiness before reading the flag.
     */
    public static DynamicObject getCoreBillConfig (String coreBillNum){
        QFilter qFilter = new QFilter( "corebill" , "=" , coreBillNum ).and( "enable" , "=" , "1" )
                .and( "biztype" , "=" , "cas_writeoff" );
        return QueryServiceHelper.queryOne( "cas_corebill_setting" , "isentrywriteoff" , qFilter.toArray() );
    }
}
