/*
 * Loads enabled records of cas_corebill_setting from the cache and turns them into combo items,
 * number-to-name maps and single-setting lookups. It then uses the entry rows of one chosen
 * setting to move values between a form and an F7 selection or a remote service. Show-request rows
 * feed head fields or current-entry fields into the F7 parameters. Show-reply rows write returned
 * keys back, to head fields in batch mode or to one entry row otherwise. Receive-tree rows build
 * write-back parameters from a bill head and entry, and getCoreBillFilter builds the status,
 * account, payer and remaining-amount filter for candidate bills.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.pojo.WriteOffInvokeConfig;
import kd.fi.cas.util.EmptyUtil;

public class CoreBillSettingHelper {
	private static final Log LOGGER = LogFactory.getLog(CoreBillSettingHelper.class);
    /**
     * Holds one template per invoke type and is filled once by the static block below; in the
     * shown code it is only read, by getInvokeConfig, which hands out copies.
     */
    private static final Map<String, WriteOffInvokeConfig> WRITE_OFF_CONFIG = new HashMap<>(16);

    static {
        // Each entry pairs an invoke type with four setting field names that share one prefix and
        // end in cloud, appid, servicename and methodname, the same four roles setCoreBillInfo
        // reads from the hand-prefixed fields.
        WRITE_OFF_CONFIG.put("verify", new WriteOffInvokeConfig("verify", "wfvcloud",
                "wfvappid", "wfvservicename", "wfvmethodname"));
        WRITE_OFF_CONFIG.put("campOn", new WriteOffInvokeConfig("campOn", "wfocloud",
                "wfoappid","wfoservicename", "wfomethodname"));
        WRITE_OFF_CONFIG.put("unCampOn", new WriteOffInvokeConfig("unCampOn", "cwfocloud",
                "cwfoappid","cwfoservicename","cwfomethodname"));
        WRITE_OFF_CONFIG.put("process", new WriteOffInvokeConfig("process", "wfcloud",
                "wfappid","wfservicename","wfmethodname"));
        WRITE_OFF_CONFIG.put("cancelVerify", new WriteOffInvokeConfig("cancelVerify", "cwfvcloud",
                "cwfvappid","cwfvservicename","cwfvmethodname"));
        WRITE_OFF_CONFIG.put("cancel", new WriteOffInvokeConfig("cancel", "cwfcloud",
                "cwfappid","cwfservicename","cwfmethodname"));
    }
    /**
     * 多对应关系启用
     * @param bizType 业务类型
     * @param isMultiReceivingType 是否多对应关系
     * @param isPartReceivable 是否部分收款
     * @return
     */
    public static List<DynamicObject> loadCoreBillSetting(String bizType,boolean isMultiReceivingType,boolean isPartReceivable){
    	// The enable and biztype conditions always apply; when multi-relation is off, one more
    	// flag is added. Example: isMultiReceivingType=false and isPartReceivable=true gives
    	// enable=1, biztype and settle=1. With isMultiReceivingType=true the partial flag is
    	// ignored.
    	QFilter qFilter = new QFilter("enable", "=", "1");
    	qFilter.and("biztype", "=", bizType);
    	//部分收款或多对应，列表只获取部分收款为是的单据类型
    	if(!isMultiReceivingType){
    		if(isPartReceivable){
	    		qFilter.and("settle", "=", "1");
	    	}else{
	    		qFilter.and("unsettle","=","1");
	    	}
    	}
    	// loadFromCache returns a map keyed by primary key; its values are copied into a new list,
    	// whose order follows the map's iteration order.
    	Map<Object, DynamicObject> coreSetting = BusinessDataServiceHelper.loadFromCache("cas_corebill_setting",qFilter.toArray());
    	return new ArrayList<DynamicObject>(coreSetting.values());
    }

    public static Set<String> getNumberBySetting(List<DynamicObject> coreBillSettings){
        // Settings that share a number collapse to one entry, and an empty list yields an empty
        // mutable set.
        if(coreBillSettings.size() > 0){
            return coreBillSettings.stream().map(s -> s.getString("number")).
                    collect(Collectors.toSet());
        }
        return new HashSet<>(10);
    }

    public static Map<String,String> loadCoreBillSettingNumberAndName(String bizType, boolean isMultiReceivingType, boolean isPartReceivable){
        List<DynamicObject> coreBillSettings = loadCoreBillSetting(bizType,isMultiReceivingType,isPartReceivable);
        if(coreBillSettings.size() > 0){
            // When two settings share a number, the merge function keeps the name of the one met
            // first.
            return coreBillSettings.stream().collect(Collectors.toMap(s -> s.getString("number"),
                    s -> s.getString("name"), (p, q) -> p));
        }
        return new HashMap<>(10);
    }
    
    /**
     * 核心单据类型多选
     * @param bizType
     * @param isMultiReceivingType
     * @param isPartReceivable
     * @param coreComboItem
     */
    public static void setCoreBillTypeComboItem(String bizType,boolean isMultiReceivingType,boolean isPartReceivable,List<ComboItem> coreComboItem) {
    	 // Items are appended to the caller's list, so items already in it stay and take part in
    	 // the de-duplication below.
    	 List<DynamicObject> coreBillSettings = loadCoreBillSetting(bizType,isMultiReceivingType,isPartReceivable);
         if(coreBillSettings.size() > 0){
             for(DynamicObject coreBillSetting : coreBillSettings){
                 ComboItem comboItem = new ComboItem(new LocaleString(coreBillSetting.getString("name")),coreBillSetting.getString("number"));
                 coreComboItem.add(comboItem);
             }
         }
         //去除重复key
         if(EmptyUtil.isNoEmpty(coreComboItem)){
        	// The TreeSet compares only getValue, so the first item seen for each value is kept
        	// and the result comes out sorted by value, not by insertion. Example: values B, A, B
        	// become A, B, with the first B kept.
        	List<ComboItem> distinctCoreComboItem = coreComboItem.stream()
     		  .collect(Collectors.collectingAndThen(
     				  Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(ComboItem::getValue))), ArrayList::new));
        	// Clearing and refilling the same list makes the change visible through the caller's
        	// reference.
        	coreComboItem.clear();
        	coreComboItem.addAll(distinctCoreComboItem);
         }
    }
    /**
     * 过滤核心单据类型配置信息
     * @param coreBillSettings
     * @param corebilltype 单据类型
     * @return
     */
    public static DynamicObject filterCoreBillSetting(List<DynamicObject> coreBillSettings,String corebilltype) {
    	// Returns the first setting whose number equals corebilltype, and null when the list is
    	// empty or nothing matches.
    	if( coreBillSettings.size() > 0 ){
    		/**
    		 * 只返回编号与单据类型相同的配置
    		 */
    		DynamicObject corebillsetting = coreBillSettings.stream().
            filter(s -> corebilltype.equals(s.getString("number")))
            .findFirst().orElse(null);
    		return  corebillsetting;
    	}
    	return null;
    }
    /**
     * 显示F7界面自定义参数
     * @param coreBillSetting
     * @param model
     * @param isBatch
     * @return
     */
    public static Map<String,Object> dealShowF7CustomParams(DynamicObject coreBillSetting,IDataModel model,boolean isBatch){
    	// Builds the F7 parameters from the show-request rows. Batch mode reads the field path
    	// from reqbatchbillfieldprop, otherwise from reqbillfieldprop. The value comes from the
    	// head, or from the current row of entryentity, and is stored under reqparamtag. A dotted
    	// path "a.b" reads base-data field a and then its property b; if a is empty the value
    	// stays null. Rows with another reqsource store null.
    	Map<String,Object> customParam = new HashMap<String,Object>(16);
    	DynamicObjectCollection showReqEntitys = coreBillSetting.getDynamicObjectCollection("showreqentity");
    	//拼接自定义参数
    	try {
	        for (DynamicObject showReqEntity : showReqEntitys) {
	        	String reqSource = showReqEntity.getString("reqsource");
	        	String reqBillProp = isBatch?"reqbatchbillfieldprop":"reqbillfieldprop";
	        	String reqFieldProp = showReqEntity.getString(reqBillProp);
	        	Object value = null;
	        	if("head".equals(reqSource)){
	        		if(reqFieldProp.contains(".")){
		        		String[] split = reqFieldProp.split("\\.");
		        		DynamicObject obj = (DynamicObject)model.getValue(split[0]);
		        		if(CasHelper.isNotEmpty(obj))
		        			value = obj.get(split[1]);
		        	}else{
		        		value = model.getValue(reqFieldProp);
		        	}
	        	}else if("entry".equals(reqSource)){
	        		// Only the current row of entryentity is read, whichever row the F7 was opened
	        		// from.
	        		int currrow = model.getEntryCurrentRowIndex("entryentity");
	        		if(reqFieldProp.contains(".")){
		        		String[] split = reqFieldProp.split("\\.");
		        		DynamicObject obj = (DynamicObject)model.getValue(split[0],currrow);
		        		if(CasHelper.isNotEmpty(obj))
		        			value = obj.get(split[1]);
		        	}else{
		        		value = model.getValue(reqFieldProp,currrow);
		        	}
	        	}
	        	// Base-data values are reduced to their primary key, so the parameter map carries
	        	// ids and not whole objects.
	        	if(value instanceof DynamicObject){
	        		value =  ((DynamicObject) value).getPkValue();
	        	}
	        	customParam.put(showReqEntity.getString("reqparamtag"), value);
			}
		    //针对关联多角色的返回参数设置
	        DynamicObjectCollection showRepEntry = coreBillSetting.getDynamicObjectCollection("showrepentry");
	        String repBillProp = isBatch?"repbatchtag":"reptag";
	        // Maps each reply row that has a repqueryfield to its reptag, or to its repbatchtag in
	        // batch mode. The map is attached under EXT_QUERY_FIELD_MAP only when at least one row
	        // qualifies.
	        Map<String, String> queryMap = showRepEntry.stream().
	        		filter(s->CasHelper.isNotEmpty(s.getString("repqueryfield")))
	        		.collect(Collectors.toMap(
	        		s -> s.getString("repqueryfield"), s -> s.getString(repBillProp)));
	        if( queryMap.size()>0 ){
	        	customParam.put("EXT_QUERY_FIELD_MAP", queryMap);
	        }
    	} catch (Exception e) {
    		// The exception is logged and not rethrown; the caller still gets the parameters
    		// gathered before the failure.
    		LOGGER.error("set showF7 params error", e);
    	}
		return customParam;
    }
    /**
     * 设置关闭时返回的参数
     * @param selectedRow
     * @param coreBillSetting
     * @param view
     * @param model
     * @param rowIndex
     */
    public static void setClosedCallBackInfo( Map<String, Object> selectedRow, DynamicObject coreBillSetting,IFormView view,IDataModel model,int rowIndex){
    	try {
    		// A rowIndex of -1 selects batch mode, which uses repbatchtag tags and writes head
    		// fields; any other index uses reptag tags and writes that entry row.
    		String repTagProp = (rowIndex ==-1)?"repbatchtag":"reptag";
	        DynamicObjectCollection showRepEntrys = coreBillSetting.getDynamicObjectCollection("showrepentry");
	        for(DynamicObject showRepEntry:showRepEntrys){
	        	String repTag = showRepEntry.getString(repTagProp);
	        	// Only tags that are non-empty and present in the selected row are written, so
	        	// other fields keep their current values.
	        	if(CasHelper.isNotEmpty(repTag) && selectedRow.containsKey(repTag)){
	        		if(rowIndex==-1)
	        			ViewInputHelper.setValWithoutPropChgEvt(view, model,repTag, selectedRow.get(repTag));
        			else
        				ViewInputHelper.setValWithoutPropChgEvt(view, model,repTag, selectedRow.get(repTag),rowIndex);
	        	}
	        }
    	} catch (Exception e) {
    		LOGGER.error("setClosedCallBackInfo error", e);
		}
    }
    /**
     * 加载需要回写的核心单据
     * @param coreBillTypeSet 需要回写的核心单据类型编号
     * @return
     */
    public static List<DynamicObject> loadRecWriteBackInfo(Set<String> coreBillTypeSet){
    	// Unlike loadCoreBillSetting, this lookup has no biztype condition; it keeps enabled
    	// settings whose number is in the set and whose writeback flag is 1.
    	QFilter qFilter = new QFilter("enable", "=", "1");
    	qFilter.and("number", "in",coreBillTypeSet);
    	qFilter.and("writeback", "in","1");
    	Map<Object, DynamicObject> coreSetting = BusinessDataServiceHelper.loadFromCache("cas_corebill_setting",qFilter.toArray());
    	return new ArrayList<DynamicObject>(coreSetting.values());
    }
    /**
     * 设置回写数据
     * @param info
     * @param entry
     * @param detailMap
     * @param entrySeq
     * @param setting
     */
    public static void setRecWriteBackInfo(DynamicObject info,DynamicObject entry,Map<String, Object> detailMap,int entrySeq,DynamicObject setting){
    	//需要回写的参数
		try {
			// Rows whose recparamtype is Entries add nothing. Every other row puts one value into
			// detailMap under recparamtag, read from info at level 1 or from entry at level 2;
			// rows with any other level store null.
			DynamicObjectCollection recTreeEntrys = setting.getDynamicObjectCollection("rectreeentry");
			for(DynamicObject recTreeEntry:recTreeEntrys){
				String recLevel = recTreeEntry.getString("reclevel");
				String recParamType = recTreeEntry.getString("recparamtype");
				if("Entries".equals(recParamType)){//分录类型的回写参数在此不处理
				}else{//回写单据单据头产生的回写数据可直接获取
					String recObjPropName = recTreeEntry.getString("recobjpropname");
					Object value = null;
					if("1".equals(recLevel)){
						// A level-1 dotted path goes one step into base data. Example:
						// "currency.number" reads info's currency object and then its number.
						if(recObjPropName.contains(".")){
							String[] split = recObjPropName.split("\\.");
							///应该只有二层BASEDATA 处理一层
			        		DynamicObject obj = info.getDynamicObject(split[0]);
			        		value = obj.get(split[1]);
			        	}else{
			        		value = info.get(recObjPropName);
			        	}
					}else if("2".equals(recLevel)){
						///应该只有*.*.*三层或*.*两层,BASEDATA 最多处理两层
						String[] split = recObjPropName.split("\\.");
						int length = split.length;
						if(length == 3){
							DynamicObject obj = entry.getDynamicObject(split[1]);
		        			value = obj.get(split[2]);
	        			}else if("seq".equals(split[1])){
	        				value = entrySeq;
	        			}else{
	        				value = entry.get(split[1]);
	        			}
					}
					detailMap.put(recTreeEntry.getString("recparamtag"), value);
				}
			}
		} catch (Exception e) {
			// Values added before a failure remain in detailMap.
			LOGGER.error("setRecWriteBackInfo error", e);
		}
    }
    /**
     * 设置核心单据上的信息
     * @param coreBillSetting
     * @param showParams
     * @param view
     * @param entryIndex
     * @param isBatch
     */
    public static void setCoreBillInfo(DynamicObject coreBillSetting,Map<String,Object> showParams,IFormView view,int entryIndex,boolean isBatch){
    	 IDataModel model = view.getModel();
    	 String cloudId = coreBillSetting.getString("handcloud");
    	 DynamicObject appId = coreBillSetting.getDynamicObject("handappid");
    	 String serviceName = coreBillSetting.getString("handservicename");
    	 String methodName = coreBillSetting.getString("handmethodname");
    	 // Calls the service named by handcloud, the number of handappid, handservicename and
    	 // handmethodname, passing showParams as the only argument, and treats the reply as a map.
    	 // An empty reply changes nothing.
    	 Map<String,Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(cloudId, appId.getString("number"), serviceName, methodName, new Object[]{showParams});
    	 if(result.size()>0){
    		 //判断是否选中的在数据库中存在，"true"为存在
    		 String isSuccess =(String) result.get("isSuccess");
    		 // Only the string "true" counts as success; a missing isSuccess also clears the core
    		 // bill number (head corebillno in batch mode, e_corebillno on row entryIndex
    		 // otherwise) and shows the tip.
    		 if(!"true".equals(isSuccess)){
    			 if(isBatch){
    				 model.setValue("corebillno",null);
    			 }else{
    				 model.setValue("e_corebillno",null,entryIndex);
    			 }
    			 //执行错误
    			 String message = ResManager.loadKDString("对应核心单据类型不存在此核心单据号。", "ReceivingBillEdit_14", "fi-cas-formplugin", new Object[0]);
    			 view.showTipNotification(message);
    		 }else{
    	    	 DynamicObjectCollection showRepEntrys = coreBillSetting.getDynamicObjectCollection("showrepentry");
    	    	 // On success, each reply tag found in the result is copied to the model, as a
    	    	 // head field in batch mode or on row entryIndex otherwise.
    	    	 for(DynamicObject showRepEntry:showRepEntrys){
    	    		 String repProp = isBatch?"repbatchtag":"reptag";
    	    		 String repTag = showRepEntry.getString(repProp);
    	    		 if(CasHelper.isNotEmpty(repTag) && result.containsKey(repTag)){
    	    			 if(isBatch){
    	    				 model.setValue(repTag, result.get(repTag));
    	    			 }else{
    	    				 model.setValue(repTag, result.get(repTag),entryIndex);
    	    			 }
    	    		 }
    	    	 }
    		 }
    	 }
    }

    /**
     * 根据配置信息获取过滤条件
     * @param customParams
     * @param name
     * @return
     */
    public static QFilter getCoreBillFilter(Map<String, Object> customParams, String name) {
        // Every filter starts from the three bill statuses from BillStatusEnum. For a name other
        // than cas_recbill: an explicit false ispartreceivable adds bank-or-org plus the
        // non-partial conditions. Otherwise a businesstype of recticket or rec adds the partial
        // conditions, and any other type keeps only the status filter. ispartreceivable, when
        // present, must be a Boolean.
        QFilter qFilter = new QFilter("billstatus", "in", new Object[]{BillStatusEnum.PAY.getValue(),
                BillStatusEnum.REFUND.getValue(), BillStatusEnum.RENOTE.getValue()});
        Object ispartreceivable = customParams.get("ispartreceivable");
        Object payeracctbank = customParams.get("payeracctbank");
        /**REC高级工作台部分收款和非部分收款过滤字段不一样,高级工作台部分收款，业务类型要去根据业务类型去判断过滤
         * 非部分收款取消核心单据类型多选，过滤条件改为
         * 	 * 1.银行账号相同(银行账号和现金账号判断，组织付款银行与单据中的组织付款银行相同)或收款方钱包账号相同单据金额：剩余可收款金额不为0
		 *	 * 2.组织相同或付款方钱包相同,付款方式为“挂账”,币别相同,单据金额：剩余可收款金额不为0且单据状态不等于拒绝
         */
        //获取条件存放到过滤条件钟
        if("cas_recbill".equals(name)){
        	//部分收款
        	if(ispartreceivable != null && (Boolean)ispartreceivable){
        	 	//钱包付款之外的数据过滤
            	setIsPartReceivableCommonFilter(qFilter,customParams);
            }else{
            	// Stays true when settlementtype is "0" but no cash account is given, or when it
            	// is not "0" and no bank account is given; both account columns must then be null.
            	boolean isNullAcc = Boolean.TRUE;
        		String settlementtype = (String)customParams.get("settlementtype");
        		// Only "0" takes the cash-account path; any other value, null included, takes the
        		// bank path.
        		if ("0".equals(settlementtype)) {
					Object payeracctcash = customParams.get("payeracctcash");
					if(payeracctcash != null){
						qFilter.and("payeracctcash","=",payeracctcash);
						isNullAcc = Boolean.FALSE;
					}
				} else if(payeracctbank != null){//除了现金外：bank
					QFilter accountOrOrgFilter = new QFilter("payeracctbank", "=", payeracctbank).or("org", "=", customParams.get("orgid"));
			        qFilter.and(accountOrOrgFilter);
			        isNullAcc = Boolean.FALSE;
			    } 
        		if (isNullAcc) {
                	qFilter.and("payeracctcash","=",null).and(new QFilter("payeracctbank", "=", null));
        		}
            	setUnPartReceivableCommonFilter(qFilter,customParams);
            }
        }else{
        	String businessType = (String)customParams.get("businesstype");
        	//按业务类型区分部分收款和非部分收款过滤过滤方式不同REC非部分收款
			//其他类型部分收款
        	if(ispartreceivable != null && !(Boolean)ispartreceivable){
        		QFilter accountOrOrgFilter = new QFilter("payeracctbank", "=", payeracctbank).or("org", "=", customParams.get("orgid"));
		        qFilter.and(accountOrOrgFilter);
        		setUnPartReceivableCommonFilter(qFilter,customParams);
			}else if(Arrays.asList("recticket","rec").contains(businessType)){
				setIsPartReceivableCommonFilter(qFilter,customParams);
			}
        }
        return qFilter;
    }
    /**
     * 过滤已认领认领单
     */
    private static void setIsPartReceivableCommonFilter(QFilter qFilter, Map<String, Object> customParams) {
    	// Partial-receipt candidates need a payment type marked for partial payment, the same
    	// currency, the same settlement org on an entry, the same payer bank account or org, and a
    	// remaining amount other than zero.
    	qFilter.and("paymenttype.ispartpayment","=","1");
    	qFilter.and("dpcurrency","=",customParams.get("currencyid"));
    	qFilter.and("entry.settleorg","=",customParams.get("settleorg"));
    	QFilter accountOrOrgFilter = new QFilter("payeracctbank", "=", customParams.get("payeracctbank"))
    			.or("org", "=", customParams.get("orgid"));
        qFilter.and(accountOrOrgFilter);
        qFilter.and("totalremainrefundamt", "!=", BigDecimal.ZERO);//剩余可收款不为0
    }
    /**
     * 过滤未认领
     */
    private static void setUnPartReceivableCommonFilter(QFilter qFilter, Map<String, Object> customParams) {
    	String payerType = (String)customParams.get("paymenttype");
    	// A paymenttype of "other" matches on the free-text payee name; any other value matches
    	// the payee field.
    	if("other".equals(payerType)){
    		qFilter.and("payeename","=",customParams.get("payeename"));
    	}else{
    		qFilter.and("payee","=",customParams.get("payee"));
    	}
    	qFilter.and("dpcurrency","=",customParams.get("currencyid"));
    	qFilter.and("totalremainrefundamt", "!=", BigDecimal.ZERO);//剩余可收款不为0
    }
    /**
     * 增加扩展字段
     */
    public static void setExtQueryFieldInfo(Map<String,Object> map,Map<String, String> extQueryFieldMap, DynamicObject info,boolean isHead) {
    	// Copies info.get(key) into map under the mapped name for each entry of extQueryFieldMap,
    	// and a null or empty map does nothing. Keys without a dot are always copied. For dotted
    	// keys the first segment is looked up in the cas_paybill metadata, whatever entity info
    	// belongs to. In entry mode the key is copied only if that segment is an EntryProp; in
    	// head mode, only if it is a BasedataProp.
    	try {
    		if(extQueryFieldMap != null && extQueryFieldMap.size() > 0){
	    		for (java.util.Map.Entry<String, String> entry : extQueryFieldMap.entrySet()) {
	    			String entryKey = entry.getKey();
					if(entryKey.contains(".")){
						///应该只有二层BASEDATA 处理一层
	        			String[] split = entryKey.split("\\.");
	        			// The metadata lookup runs once for each dotted key inside the loop.
	        			MainEntityType type = EntityMetadataCache.getDataEntityType("cas_paybill");
	        			DataEntityPropertyCollection propertyColl = type.getProperties();
	        			IDataEntityProperty property = propertyColl.get(split[0]);
	        			if(!isHead) {
	        				if(property instanceof EntryProp) {
	        					map.put(entry.getValue(), info.get(entryKey));
	        				}
	        			}else {
	        				if(property instanceof BasedataProp) {
	        					map.put(entry.getValue(), info.get(entryKey));
	        				}
	        			}
		        	}else{
		        		map.put(entry.getValue(), info.get(entryKey));
		        	}
	    		}
    		}
    	} catch (Exception e) {
    		// Keys copied before an exception stay in map.
    		LOGGER.error("setExtQueryFieldInfo error", e);
		}
	}
    /**
     * 获取核心单据类型配置信息，key：number,value:核心单据配置信息
     * @param bizType 业务类型
     * @param billType 核心单据类型
     * @return
     */
    public static Map<String, DynamicObject> getCoreBillSetting(String bizType,Set<String> billType){
    	// Keeps enabled settings of the given biztype whose number is in billType, keyed by
    	// number; on duplicate numbers the first one wins.
    	QFilter[] filters = new QFilter[]{
    			new QFilter("biztype", "=", bizType),
    			new QFilter("number", "in", billType),
                new QFilter("enable", "=", "1"),
    	};
        return BusinessDataServiceHelper.loadFromCache("cas_corebill_setting", filters)
        		.values()
        		.stream()
        		.collect(Collectors.toMap(
        				t -> t.getString("number"),
        				Function.identity(),
        				(p,q) -> p
		));
    }
    
    public static WriteOffInvokeConfig getInvokeConfig(DynamicObject config, String invokeType) {
        // 复制一份配置，避免修改共享的默认配置
        WriteOffInvokeConfig invokeConfig = WRITE_OFF_CONFIG.get(invokeType).copy();
        invokeConfig.setDataConfig(config);
        return invokeConfig;
    }
   
}
