/*
 * Keeps the cash-management parameter form consistent while the user edits it. After data binding,
 * and after each accepted change to cs105, it rebuilds the cs104 date options and shows, hides or
 * clears cs109 according to the cs105 code. propertyChanged dispatches on the changed field. A
 * cs105 change is first checked against existing bank and cash journals of the parent view's
 * orgfield, and it is rolled back with a tip if refused. The other branches keep paired fields in
 * step (cs1046/cs1050, cs127/cs11911, cs103/cs1191), and every rollback write shares the
 * cancelPropChanged flag.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.enums.SysParamCs1050Enum;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class AppParameterPlugin  extends AbstractFormPlugin {
	/**
	 * Raised only around the plugin's own rollback writes; while it is true, propertyChanged
	 * returns at once, so restoring an old value does not run validation or field syncing again.
	 */
	private boolean cancelPropChanged = false;
	private final static Log log = LogFactory.getLog(AppParameterPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //日记账日期设置
        setJournalDateSettingComboList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (cancelPropChanged) {
			return;
		}
        // Only the first entry of the change set is used.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        String key = e.getProperty().getName();
        if ("cs105".equals(key) ) {
        	// The model already holds the new cs105 here, and checkBookModeParameter reads it
        	// through the isXxxBillBook helpers; oldValue is passed in to judge the mode being
        	// left.
        	String checkBookModeParameter = checkBookModeParameter(oldValue);
			if (StringUtils.isNotEmpty(checkBookModeParameter)) {
				// The flag must be up before the rollback write, otherwise that write would run
				// checkBookModeParameter again with the refused value as oldValue.
				cancelPropChanged = true;
				//重载数据
				this.getModel().setValue("cs105", oldValue);
				cancelPropChanged = false;
				// The refusal tip goes to the parent view, and sendFormAction sends the pending
				// action there so it is shown.
				IFormView parentView = this.getView().getParentView();
				parentView.showTipNotification(checkBookModeParameter);
				// 强制刷新父界面
				getView().sendFormAction(parentView);
				return;
			}
			//刷新日记账日期设置
			setJournalDateSettingComboList();
        }else if("cs1046".equals(key)) {
        	//差额需计提手续费时,一定需要支付手续费
        	String cs1046 = (String)newValue;
        	// contains is a substring test on the comma-separated string, so FEE is added only
        	// when DIFF is present and FEE is not.
        	if(StringUtils.isNotBlank(cs1046) &&
        			cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) &&
        			!cs1046.contains(SysParamCs1046Enum.FEE.getValue())) {
				String[] values = cs1046.split(",");
				List<String> asList = new ArrayList<String>(Arrays.asList(values));
				asList.add(SysParamCs1046Enum.FEE.getValue());
				// split drops trailing empty strings, so ",X," gives ["", "X"]; appending the FEE
				// value F and "" then joins to ",X,F,", keeping both outer commas.
				asList.add("");
				 // The corrected value is written between beginInit and endInit, then pushed to
				 // the control explicitly with updateView.
				 this.getModel().beginInit();
	            this.getModel().setValue("cs1046", StringUtils.join(asList.toArray(new String[]{}), ","));
	            this.getModel().endInit();
	            this.getView().updateView("cs1046");
        	}
        	
        	//cs1046中勾选了实际支付日期时，同步勾选cs1050的实际支付日期；否则清空cs1050
        	List<String> values = new ArrayList<>(10); 
        	// This test uses newValue, not the FEE-amended string; adding FEE above removed
        	// nothing from it.
        	if(StringUtils.isNotBlank(cs1046) &&
        			cs1046.contains(SysParamCs1046Enum.PAYDATE.getValue())) {
				values.add(SysParamCs1050Enum.PAYDATE.getValue());
				 // Joining a one-element list yields the bare PAYDATE value with no surrounding
				 // commas.
				 this.getModel().setValue("cs1050", StringUtils.join(values.toArray(new String[]{}), ","));
        	}else {
        		values.clear();
        		// Joining the empty list gives "", which clears cs1050.
        		this.getModel().setValue("cs1050", StringUtils.join(values.toArray(new String[]{}), ","));
        	}
        }
        else if("cs1050".equals(key)) {
        	String cs1050 = (String)newValue;
        	// cs1046 is read from the model rather than the change set, so it reflects the current
        	// stored selection.
        	String cs1046 = (String) this.getModel().getValue("cs1046");
        	if(StringUtils.isNotBlank(cs1046)) {
        		// For example ",A," splits into ["", "A"]; the leading empty element is kept and
        		// rejoined.
        		String[] values = cs1046.split(",");
				List<String> asList = new ArrayList<String>(Arrays.asList(values));
        		if(StringUtils.isNotBlank(cs1050) &&
            			cs1050.contains(SysParamCs1050Enum.PAYDATE.getValue())
            			) {
        			// Appended only when missing, so repeated syncs never duplicate PAYDATE in
        			// cs1046.
        			if(!asList.contains(SysParamCs1046Enum.PAYDATE.getValue())) {
        				asList.add(SysParamCs1046Enum.PAYDATE.getValue());
 				 		this.getModel().setValue("cs1046", StringUtils.join(asList.toArray(new String[]{}), ","));
        			}
        		}else {
        			// List.remove(Object) drops only the first matching code, and cs1046 is
        			// rewritten even when nothing was removed.
        			asList.remove(SysParamCs1046Enum.PAYDATE.getValue());
 				 	this.getModel().setValue("cs1046", StringUtils.join(asList.toArray(new String[]{}), ","));
        		}
           	}else {
        		// With cs1046 empty there is nothing to remove, so only the checked case writes.
        		if(StringUtils.isNotBlank(cs1050) &&
            			cs1050.contains(SysParamCs1050Enum.PAYDATE.getValue())
            			) {
        			// Builds ",P," with P the PAYDATE value of SysParamCs1046Enum, comma-wrapped
        			// like the ",B," defaults below.
        			StringBuilder value = new StringBuilder();
        			value.append(",");
        			value.append(SysParamCs1046Enum.PAYDATE.getValue());
        			value.append(",");
					 // The StringBuilder is passed as a String.
					 this.getModel().setValue("cs1046", value.toString());
        		}
        	}
        	
        }else if("cs127".equals(key)) {//若未勾选“启用新增结账每一期间收/付款单关闭业务控制”，则显示默认勾选所有结账阶段对应的控制节点值
        	Boolean cs127 = (Boolean) newValue;
        	// Checked clears the node list to ",," (no node selected); unchecked selects the
        	// single node B.
        	if(cs127) {
        		this.getModel().beginInit();
        		this.getModel().setValue("cs11911", ",,");
        		this.getModel().endInit();
                this.getView().updateView("cs11911");
        	}else {
        		this.getModel().beginInit();
        		this.getModel().setValue("cs11911", ",B,");
        		this.getModel().endInit();
                this.getView().updateView("cs11911");
        	}
        }else if("cs11911".equals(key)) {//若未选中参数【启用新增结账每一期间收/付款单关闭业务控制】，则对应的控制节点需有取值
        	Boolean cs127 =  (Boolean) this.getModel().getValue("cs127");
        	// Emptying cs11911 is refused only while cs127 is unchecked; ",B," is restored under
        	// the guard flag so this branch does not run again for that write.
        	if(!cs127) {
        		if(EmptyUtil.isEmpty(newValue)) {
        			cancelPropChanged = true;
        			 this.getModel().setValue("cs11911", ",B,");
        			cancelPropChanged = false;
    				IFormView parentView = this.getView().getParentView();
    				parentView.showTipNotification(ResManager.loadKDString("允许新增已结账期间的收/付款款业务关闭时，对应的控制节点必选。", "AppParameterPlugin_12", "fi-cas-formplugin", new Object[0]));
    				// 强制刷新父界面
    				getView().sendFormAction(parentView);
    				return;
        		}
        	}
        }else if("cs103".equals(key)) {//若未勾选“启用新增结账每一期间收/付款单关闭业务控制”，则显示默认勾选所有结账阶段对应的控制节点值
        	Boolean cs103 = (Boolean) newValue;
        	if(cs103) {
        		this.getModel().beginInit();
        		this.getModel().setValue("cs1191", ",,");
        		this.getModel().endInit();
                this.getView().updateView("cs1191");
        	}else {
        		this.getModel().beginInit();
        		this.getModel().setValue("cs1191", ",B,");
        		this.getModel().endInit();
                this.getView().updateView("cs1191");
        	}
        }else if("cs1191".equals(key)) {//若未选中参数【启用新增结账每一期间收/付款单关闭业务控制】，则对应的控制节点需有取值
        	// The local named cs127 holds cs103 here; the rule mirrors the cs11911 branch, applied
        	// to cs1191.
        	Boolean cs127 =  (Boolean) this.getModel().getValue("cs103");
        	if(!cs127) {
        		if(EmptyUtil.isEmpty(newValue)) {
        			cancelPropChanged = true;
        			 this.getModel().setValue("cs1191", ",B,");
        			cancelPropChanged = false;
    				IFormView parentView = this.getView().getParentView();
    				parentView.showTipNotification(ResManager.loadKDString("允许新增已结账期间的收/付款款业务关闭时，对应的控制节点必选。", "AppParameterPlugin_12", "fi-cas-formplugin", new Object[0]));
    				// 强制刷新父界面
    				getView().sendFormAction(parentView);
    				return;
        		}
        	}
        }else if(StringUtils.equals(key, "claimpartconfirm")){
            boolean isbatchclaimpay = (Boolean)newValue;
            // Only switching off warns; this tip goes to the current view rather than the parent,
            // and the new value is kept.
            if (isbatchclaimpay == false){   //选否
                getView().showTipNotification(ResManager.loadKDString("如当前有业务正在部分认领中，则该部分业务会继续按照参数开启逻辑进行部分确认认领结果，后续业务将按照参数关闭逻辑执行。",
                            "AppParameterPlugin_13", "fi-cas-formplugin", new Object[0]));
            }  

        }
       
    }
    
    /**
     * 日记账日期设置列表
     */
    private void setJournalDateSettingComboList() {
        // The three options are rebuilt on every call with codes 1, 3, 2 in display order, so an
        // option's code is not its position.
        ComboEdit cs104Edit = (ComboEdit) this.getControl("cs104");
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按业务日期", "AppParameterPlugin_0", "fi-cas-formplugin", new Object[0])), "1"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按记账日期", "AppParameterPlugin_2", "fi-cas-formplugin", new Object[0])), "3"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按系统日期", "AppParameterPlugin_1", "fi-cas-formplugin", new Object[0])), "2"));
        // cs109 is cleared unless cs105 is 0 or 3, and hidden only for 1; for cs105 = 2 it stays
        // visible but empty.
        if(!this.isBizBillBook() && !this.isMixBillBook()){
            this.getModel().setValue("cs109", null);
        }
        if(this.isVoucherBillBook()){
            this.getView().setVisible(false, "cs109");
        } else {
            this.getView().setVisible(true, "cs109");
        }
        cs104Edit.setComboItems(items);

    }

    /**
     * The four helpers test cs105 for codes 0, 3, 2 and 1 respectively, each reading the model's
     * current value.
     */
    private boolean isBizBillBook(){
        String cs105 = (String)this.getModel().getValue("cs105");
        return "0".equals(cs105);
    }
    private boolean isMixBillBook(){
        String cs105 = (String)this.getModel().getValue("cs105");
        return "3".equals(cs105);
    }

    private boolean isManualBillBook(){
        String cs105 = (String)this.getModel().getValue("cs105");
        return "2".equals(cs105);
    }
    private boolean isVoucherBillBook(){
        String cs105 = (String)this.getModel().getValue("cs105");
        return "1".equals(cs105);
    }

    //检查账簿模式
    private String checkBookModeParameter(Object oldValue) {
    	// Returns a tip text to refuse the mode change, or null to allow it; a missing org or
    	// current period allows it.
    	try {
    	 DynamicObject org = this.getOrg();
         if(org == null){
             //数据异常
             return null;
         }
         // The org primary key is cast to Long for the period lookup.
         DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod((Long)org.getPkValue());
         if(currentPeriod == null){
             //数据异常
             return null;
         }
         // A journal counts if its period id is at or above the current period's id, so earlier
         // periods never block a switch.
         QFilter periodFilter = new QFilter("period", ">=", currentPeriod.getPkValue());
         QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
         // Leaving mode 3 or 4 is refused if any bank or cash journal exists from the current
         // period on, whatever its source; this runs before the new-mode checks.
         if ("3".equals(oldValue) || "4".equals(oldValue)) {
             //查当前期间是否已存在银行、现金业务日记账，如果有控制
             QFilter[] qFilters = {orgFilter, periodFilter};
             if (QueryServiceHelper.exists("cas_bankjournal", qFilters)) {
                 return ResManager.loadKDString("当前组织的当前期间已存在银行日记账，无法修改登账方式。",
                         "AppParameterPlugin_7", "fi-cas-formplugin",
                         new Object[0]);
             }
             //查当前期间是否已存在银行、现金业务日记账，如果有控制
             if (QueryServiceHelper.exists("cas_cashjournal", qFilters)) {
                 return ResManager.loadKDString("当前组织的当前期间已存在现金日记账，无法修改登账方式。",
                         "AppParameterPlugin_8", "fi-cas-formplugin",
                         new Object[0]);
             }
         }


         // Mode 0 refuses when journals sourced from gl_voucher or the matching manual journal
         // type exist, checked for bank first and then for cash.
         if(this.isBizBillBook()){
            //非单据：凭证或手工登记
             QFilter[] qFilters = {orgFilter, periodFilter, new QFilter("sourcebilltype", "in", new String[]{"gl_voucher", "cas_manualbankjournal"})};
             //查当前期间是否已存在非单据登记日记账，如果有控制
             if (QueryServiceHelper.exists("cas_bankjournal", qFilters)) {
                 return ResManager.loadKDString("当前组织的当前期间已存在非单据登记的银行日记账，无法修改登账方式。",
                         "AppParameterPlugin_3", "fi-cas-formplugin",
                         new Object[0]);
             }

             QFilter[] qFilters2 = {orgFilter, periodFilter, new QFilter("sourcebilltype", "in", new String[]{"gl_voucher", "cas_manualcashjournal"})};
             //查当前期间是否已存在非单据登记日记账，如果有控制
             if (QueryServiceHelper.exists("cas_cashjournal", qFilters2)) {
                 return ResManager.loadKDString("当前组织的当前期间已存在非单据登记的现金日记账，无法修改登账方式。",
                         "AppParameterPlugin_4", "fi-cas-formplugin",
                         new Object[0]);
             }
             return null;

         }else if(this.isMixBillBook()){
             // Example: moving from 0 to 3 returns here, because the first block applies only to
             // old values 3 or 4; any other old value runs the same checks as mode 0.
             if ("0".equals(oldValue)) {// 由单据登账改为混合登账，无需校验
            	 return null;
             } 		
             
        	 //非单据：凭证或手工登记
             QFilter[] qFilters = {orgFilter, periodFilter, new QFilter("sourcebilltype", "in", new String[]{"gl_voucher", "cas_manualbankjournal"})};
             //查当前期间是否已存在非单据登记日记账，如果有控制
             if (QueryServiceHelper.exists("cas_bankjournal", qFilters)) {
                 return ResManager.loadKDString("当前组织的当前期间已存在非单据登记的银行日记账，无法修改登账方式。",
                         "AppParameterPlugin_3", "fi-cas-formplugin",
                         new Object[0]);
             }

             QFilter[] qFilters2 = {orgFilter, periodFilter, new QFilter("sourcebilltype", "in", new String[]{"gl_voucher", "cas_manualcashjournal"})};
             //查当前期间是否已存在非单据登记日记账，如果有控制
             if (QueryServiceHelper.exists("cas_cashjournal", qFilters2)) {
                 return ResManager.loadKDString("当前组织的当前期间已存在非单据登记的现金日记账，无法修改登账方式。",
                         "AppParameterPlugin_4", "fi-cas-formplugin",
                         new Object[0]);
             }
             return null;

        }else if(this.isManualBillBook()){
             //非手工
             QFilter[] qFilters = {orgFilter, periodFilter, new QFilter("sourcebilltype", "!=", "cas_manualbankjournal")};
             //查当前期间是否已存在非手工日记账，如果有控制
             if (QueryServiceHelper.exists("cas_bankjournal", qFilters)) {
                 return ResManager.loadKDString("当前组织的当前期间已存在非手工银行日记账，无法修改登账方式。",
                         "AppParameterPlugin_9", "fi-cas-formplugin",
                         new Object[0]);
             }

             // Mode 2 refuses any journal whose source is not the matching manual type; the bank
             // journals were checked above, and cash uses cas_manualcashjournal.
             QFilter[] qFilters2 = {orgFilter, periodFilter, new QFilter("sourcebilltype", "!=", "cas_manualcashjournal")};
             //查当前期间是否已存在非手工日记账，如果有控制
             if (QueryServiceHelper.exists("cas_cashjournal", qFilters2)) {
                 return ResManager.loadKDString("当前组织的当前期间已存在非手工现金日记账，无法修改登账方式。",
                         "AppParameterPlugin_10", "fi-cas-formplugin",
                         new Object[0]);
             }
             return null;
         }else if(!this.isVoucherBillBook()){
             // Codes outside 0–3 pass without checks; only mode 1 falls through to the voucher
             // check below.
             return null;
         }


         //凭证登账还要校验非凭证生成
         //非凭证
         QFilter[] qFilters3 = {orgFilter, periodFilter, new QFilter("sourcebilltype", "not in", new String[]{"gl_voucher", "", " "})};
         //查当前期间是否已存在非凭证日记账，如果有控制
         if (QueryServiceHelper.exists("cas_bankjournal", qFilters3)) {
             return ResManager.loadKDString("当前组织的当前期间已存在非凭证登记的银行日记账，无法修改登账方式。",
                     "AppParameterPlugin_5", "fi-cas-formplugin",
                     new Object[0]);
         }

         // The same filter as for bank journals is used: any source other than gl_voucher, "" or "
         // " blocks mode 1, so journals with an empty source type are not counted.
         if (QueryServiceHelper.exists("cas_cashjournal", qFilters3)) {
             return ResManager.loadKDString("当前组织的当前期间已存在非凭证登记的现金日记账，无法修改登账方式。",
                     "AppParameterPlugin_6", "fi-cas-formplugin",
                     new Object[0]);
         }
         return null;
    	}catch(Throwable e) {
    		// Any failure is logged and rethrown, so propertyChanged receives the exception rather
    		// than a tip.
    		log.error("error:", e);
            throw e;
    	}
    }

    /**
     * Reads orgfield from the parent view's model; without a parent view it returns null, which
     * makes checkBookModeParameter allow the change.
     */
    private DynamicObject getOrg(){
        IFormView parentView = this.getView().getParentView();
        if(parentView == null){
            return null;
        }
        return (DynamicObject)parentView.getModel().getValue("orgfield");
    }
}
