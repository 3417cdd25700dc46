/*
 * Matches bank transaction details from bei_transdetail_cas against receipt and payment
 * recognition rules in cas_recpayrule, and turns a matched rule entry into the values used to fill
 * a receipt or payment bill. Each public lookup first loads the detail row through
 * getBankDetailDy, which also fills a map of property objects that condition formulas need.
 * getMatchingRule then picks a rule for the detail's company, or else a rule with no organization.
 * isMatchRule or matchRuleBill evaluate each entry's serialized condition against the row, and
 * entries whose handling bill is upbill or downbill must also pass an account-group check. Other
 * methods write matched rule names back onto pending details in a new transaction, or forward
 * receipt-way updates to a remote bei service.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.func.BaseDataBean;
import kd.bos.ext.fi.func.BasedataMatcher;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.builder.FormulaGetHandle;
import kd.fi.cas.builder.ISingleTaskContext;
import kd.fi.cas.builder.SingleTaskContext;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 识别规则帮助类,匹配策略及数据填充.
 */
public class RecPayRuleHelper {
	
	private static final Log LOGGER = LogFactory.getLog(RecPayRuleHelper.class);
	/**
	 * Handling-bill values that trigger the extra account-group check in matchRuleBill and
	 * isMatchRule, and that getBillNameByMatchRuleApiFill returns as the bill in place of the
	 * requested type.
	 */
	private static final String UP_BILL = "upbill";
	private static final String DOWN_BILL = "downbill";

	/**
	 * Rule fields loaded by every cas_recpayrule query here: header flags, the organization entry,
	 * and each entry column read by matching and filling. The condition is loaded both as
	 * e_datafilter and as e_datafilter_TAG.
	 */
	private static final String selectProperties = "id,enable,biztype,org_entry.u_org,entryentity.e_rulesname,entryentity.e_datafilterdesc,entryentity.e_datafilter_TAG,"
					+ "entryentity.e_datafilter,entryentity.e_receivingtype,entryentity.e_payertype,entryentity.e_payertype,entryentity.e_paymenttype,"
					+ "entryentity.e_payeetype,entryentity.e_fundflowitem,entryentity.e_remark,entryentity.e_savenotifi,entryentity.e_savenotifi_TAG,"
					+ "entryentity.e_handlescheme,entryentity.e_payer,entryentity.e_payerbasetype,entryentity.e_payerid,entryentity.e_recer,"
					+ "entryentity.e_recerbasetype,entryentity.e_recerid,entryentity.e_handlebill";

    /**
     * 根据识别规则匹配交易明细应生成的单据及填充信息
     */
	public static Map<Long, Pair<String, Map<String, Object>>> getBillNameByMatchRuleApiFill(Object[] ids, String type) {
		// Returns null, not an empty map, when the type is blank or no ids are given, so callers
		// must check for null.
		if (StringUtils.isBlank(type) || EmptyUtil.isEmpty(ids)) return null;
		Map<Long, Pair<String, Map<String, Object>>> pairHashMap = new HashMap<>(ids.length);
		// Every id must be a Long; any other element type fails the cast with ClassCastException.
		List<Long> list = Arrays.asList(ids).stream().map(id -> (Long) id).collect(Collectors.toList());
		for (int i = 0; i < list.size(); i++) {
			Long aLong = list.get(i);

			//查询交易明细,动态对象中已进行基础过滤
			Map<String, DynamicProperty> fldProperties = new HashMap<>();
			QFilter filter = new QFilter("id", "=", aLong);
			DynamicObjectCollection detailAllDys = getBankDetailDy(fldProperties, new QFilter[] { filter });
			if (detailAllDys == null || detailAllDys.isEmpty()) {
				// A missing detail still gets an entry: the requested type paired with an empty
				// fill map.
				pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
				continue;
			}
			//匹配规则
			DynamicObject rule = getMatchingRule(detailAllDys.get(0), type, "rule", false);
			if (CasHelper.isEmpty(rule)) {
				pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
				continue;
			}
			DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isEmpty(entryentity)) {
				pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
				continue;
			}
			String bill = null;
			// Entries are tried in order, and the first "rule" entry for which matchRuleBill
			// returns a bill wins. A failed entry stores an empty placeholder that a later match
			// overwrites; if no entry has the "rule" scheme, the id gets no entry at all.
			for (int j = 0; j < entryentity.size(); j++) {
				DynamicObject entryrule = entryentity.get(j);
				if ("rule".equals(entryrule.getString("e_handlescheme"))) {
					bill = matchRuleBill(entryrule, detailAllDys.get(0), fldProperties);
					if (bill != null) {
						// Example: a passing entry with e_handlebill "upbill" yields
						// Pair("upbill", fill); a passing entry with any other bill yields
						// Pair(type, fill).
						if (UP_BILL.equals(bill) || DOWN_BILL.equals(bill)) {
							pairHashMap.put(aLong, Pair.of(bill, getFillInfo(type,entryrule,detailAllDys.get(0))));
							break;
						}
						pairHashMap.put(aLong, Pair.of(type,getFillInfo(type,entryrule,detailAllDys.get(0))));
						break;
					}else {
						pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
					}
				}
			}
		}
		return pairHashMap;
	}

	/**
	 * 根据识别规则匹配交易明细应生成的单据
	 */
    @Deprecated
	public static HashMap<Long, String> getBillNameByMatchRuleApi(Object[] ids, String type) {
		// Older variant with the same flow that returns only the bill name. Unlike the Fill
		// variant, it gives every id an entry.
		if (StringUtils.isBlank(type) || ids == null || ids.length == 0) return null;
		HashMap<Long, String> map = new HashMap<>(ids.length);
		List<Long> list = Arrays.asList(ids).stream().map(id -> (Long) id).collect(Collectors.toList());
		for (int i = 0; i < list.size(); i++) {
			Long aLong = list.get(i);
			//查询交易明细,动态对象中已进行基础过滤
			Map<String, DynamicProperty> fldProperties = new HashMap<>();
			QFilter filter = new QFilter("id", "=", aLong);
			DynamicObjectCollection detailAllDys = getBankDetailDy(fldProperties, new QFilter[] { filter });
			if (detailAllDys == null || detailAllDys.isEmpty()) {
				map.put(aLong, type);
				continue;
			}
			//匹配规则
			DynamicObject rule = getMatchingRule(detailAllDys.get(0), type, "rule", false);
			if (CasHelper.isEmpty(rule)) {
				map.put(aLong, type);
				continue;
			}
			DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isEmpty(entryentity)) {
				map.put(aLong, type);
				continue;
			}
			String bill = null;
			// The first "rule" entry whose matchRuleBill result is non-null decides the bill.
			for (int j = 0; j < entryentity.size(); j++) {
				DynamicObject entryrule = entryentity.get(j);
				if ("rule".equals(entryrule.getString("e_handlescheme"))) {
					bill = matchRuleBill(entryrule, detailAllDys.get(0), fldProperties);
					if (bill != null) {
						if (UP_BILL.equals(bill) || DOWN_BILL.equals(bill)) {
							map.put(aLong, bill);
							break;
						}
						map.put(aLong, type);
						break;
					}
				}
			}
			// A null bill here means no "rule" entry produced a bill, either because none exist or
			// because none matched, so the id falls back to the requested type.
			if (bill == null) {
				map.put(aLong, type);
			}
		}
		return map;
	}

    /**
     * 判断是否需要查询扩展的单据
     * 判断逻辑 根据是否和资金归集默认规则中的条件相匹配，若匹配则需要查询“关联分组账户”类型单据，否则查询“内部交易”类型的单据。
     */
    private static boolean isMatchFcaDefaultRule(DynamicObject dynamicObject) {
        // 资金归集默认规则,判断是否需要查询扩展单据类型
        if (EmptyUtil.isEmpty(dynamicObject)) {
            return false;
        }

        // The company, the own bank account and the counterparty account number are all needed; if
        // any of them is empty, the check fails.
        Long company = dynamicObject.getLong("company.id");
        Long account = dynamicObject.getLong("accountbank.id");
        String sonAcct = dynamicObject.getString("oppbanknumber");
        if (EmptyUtil.isEmpty(company) || EmptyUtil.isEmpty(account) || EmptyUtil.isEmpty(sonAcct)) {
            return false;
        }

        // 当前是否维护成一户制
        boolean isUnAcctGroup = getFcaParameterBoolean(company, "isunacctgroup");
        if (isUnAcctGroup) {
            // 一户制，判断是否为交易对手银行账号
            if (isUnAcctGroup(account, sonAcct)) {
                return true;
            }
		} else {
			// 未维护一户制，判断本方银行账号和交易对手银行账号是否在分组账户中
			if (unAcctGroup(account, sonAcct)) {
				return true;
			}
		}
        return false;

    }

    /**
     * 未维护一户制的情况下，判断本方银行账号和交易对手银行账号是否在分组账户中
     */
    private static boolean unAcctGroup(Long acctId, String sonAcct) {
        // 查询本方银行账号是否存在
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountbanks", "createorg");
        if (EmptyUtil.isEmpty(acct)) {
            return false;
        }
        // 查询交易对手银行账号是否存在
        DynamicObject[] son = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{new QFilter("bankaccountnumber", "=", sonAcct)});
        if (son == null || son.length == 0) {
            return false;
        }
        // 查询该银行账户是否存在资金分组
        DynamicObject[] acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id", new QFilter[]{new QFilter("accountbank", "=", acctId)});
        if (acctGroup == null || acctGroup.length == 0) {
            return false;
        }

        List<Long> ids = Arrays.stream(acctGroup).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        // Reloads those groups with full metadata so that their entrys member rows can be read.
        DynamicObject[] acctGroups = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("fca_acctgroup"));
        boolean flag = false;
        for (DynamicObject dynamicObject : acctGroups) {
            DynamicObjectCollection sons = dynamicObject.getDynamicObjectCollection("entrys");
            Set<Long> sonIds = sons.stream().map(e -> e.getDynamicObject("bankacct").getLong("id")).collect(Collectors.toSet());
            // Passes as soon as any group lists the counterparty account among its members.
            if (sonIds.contains(son[0].getLong("id"))) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 维护一户制的情况下，判断交易对手银行账号是否在一户制成员账号中
     */
    private static boolean isUnAcctGroup(Long acctId, String sonAcct) {
        // 查询银行账号所在组织
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountbanks", "createorg");
        if (EmptyUtil.isEmpty(acct)) {
            return false;
        }
        DynamicObject org = acct.getDynamicObject("createorg");
        // 查询该组织是否存在资金分组
        DynamicObject[] group = BusinessDataServiceHelper.load("fca_acctgroup", "id", new QFilter[]{new QFilter("company", "=", org.getLong("id"))});
        if (group == null || group.length == 0) {
            return false;
        }

        // 查询交易对手银行账号是否存在
        DynamicObject[] son = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{new QFilter("bankaccountnumber", "=", sonAcct)});
        if (son == null || son.length == 0) {
            return false;
        }
        // 判断该银行账号是否在维护的一户制成员账号中
        DynamicObject[] acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id", new QFilter[]{new QFilter("entrys.bankacct", "=", son[0].getLong("id"))});
        if (acctGroup == null || acctGroup.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * 获取资金归集参数
     * @param orgId
     * @param key
     * @return
     */
    private static boolean getFcaParameterBoolean(long orgId, String key) {
        // Builds the parameter request for the given organization, view type and application, then
        // reads the key from the parameter cache.
        AppParam appParam = new AppParam();
        appParam.setOrgId(orgId);
        appParam.setViewType("08");
        appParam.setAppId("/WJL3RFSDXE9");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        // A parameter that is missing from the cache counts as false.
        if (value == null) {
            return false;
        }
        // A Boolean value is returned as it is; any other value counts as true only when it equals
        // the string "true", so "1" gives false.
        return value instanceof Boolean ? (boolean) value : "true".equals(value);
    }

    /**
     * 根据匹配规则得到相应的值
     *
     * @param dy 带有来源交易明细id(sourcebillid)的单据
     *
     * @param type 查询的类型rec或pay
     *
     * @return Map
     *
     **/
    @SdkDeprecated
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getInfoByMatchRule(DynamicObject dy, String type) {
    	
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        // The bill's sourcebillid is the id of the transaction detail it came from.
        Long sourcebillid = dy.getLong("sourcebillid");
        //查询交易明细,动态对象中已进行基础过滤
        QFilter filter = new QFilter("id", "=", sourcebillid);
        DynamicObjectCollection detailAllDys = getBankDetailDy(fldProperties, new QFilter[] { filter });
        // Returns null when the source detail cannot be loaded.
        if (detailAllDys == null || detailAllDys.size() == 0)return null;
        
        Map<String, Object> ruleMap = new HashMap<>();
        // Any type other than "rec", including "pay", reads the rule name from bei_intelpay.
        String entityName = "rec".equals(type) ? "bei_intelrec" :"bei_intelpay";
        
        // Reads the rule name already recorded for this detail, so an earlier match can be reused
        // without evaluating conditions again.
        DynamicObject transDetail = QueryServiceHelper.queryOne(entityName, "rulename", 
	    		new QFilter("id", "=", sourcebillid).toArray());
         
        DynamicObject rule;//取规则，组装起一个rule这样的DynamicObject
        
        String ruleName = transDetail.getString("rulename");
        if (StringUtils.isNotBlank(ruleName)) {
        	//根据规则名匹配
        	QFilter orgCommonFilter = getRuleCommonFilter(detailAllDys.get(0),type,false);
        	QFilter qFilter = new QFilter("entryentity.e_rulesname", "=", ruleName);
        	rule = BusinessDataServiceHelper.loadSingle("cas_recpayrule", selectProperties,
            		new QFilter[] { orgCommonFilter,qFilter});
        	if (rule == null) {//若未查询到结果，则查询使用全部组织的规则
        		QFilter allCommonFilter = getRuleCommonFilter(detailAllDys.get(0),type,true);
        		rule = BusinessDataServiceHelper.loadSingle("cas_recpayrule", selectProperties,
                		new QFilter[] { allCommonFilter,qFilter});
        	}
        	//若根据规则名匹配到了相应的规则，则直接填充。
        	if(rule != null){
        		DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        		// Keeps the entries whose name equals the recorded one and whose scheme is "rule";
        		// the first of them is filled without evaluating its condition.
        		List<DynamicObject> ruleEntry = entryentity.stream().filter(e -> ruleName.equals(e.getString("e_rulesname"))
                        && "rule".equals(e.getString("e_handlescheme"))).collect(Collectors.toList());
        		if(EmptyUtil.isNoEmpty(ruleEntry)) {
        			DynamicObject matchRule = ruleEntry.get(0);
        			return getFillInfo(type, matchRule, detailAllDys.get(0));
        		}
        	}
        }else {
        	//匹配规则
        	rule = getMatchingRule(detailAllDys.get(0), type, "rule", false);
        }
        // A named rule with no usable entry falls through to the scan below, which evaluates that
        // rule's entries; with no recorded name, the rule comes from getMatchingRule.
        if (rule == null) return null;
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) return null;
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject entryrule = entryentity.get(i);
            //操作方案为规则匹配
            if ("rule".equals(entryrule.getString("e_handlescheme"))&&isMatchRule(entryrule,detailAllDys.get(0),fldProperties)){
            	return getFillInfo(type,entryrule,detailAllDys.get(0));
            }
         }

        // An empty map means a rule was found but no entry matched; null means the detail or the
        // rule was missing.
        return ruleMap;
    }

    /**
     * 根据匹配策略类型返回相应的字段和值
     * @param type 类型rec或pay
     * @param entryRule 匹配到的规则分录
     * @param detail 交易明细
     * @return
     */
    @SuppressWarnings("unchecked")
    private static Map<String,Object> getFillInfo(String type,DynamicObject entryRule,DynamicObject detail){
        // Collects the bill-field values keyed by the rule entry's column names. The type decides
        // which counterpart keys are added; the rule name is always added.
        Map<String, Object> ruleMap = new HashMap<>(8);
        // For receipts, adds the receiving type object, the payer type and a payer value.
        if ("rec".equals(type)) {
            String e_payertype = entryRule.getString("e_payertype");
            ruleMap.put("e_receivingtype", entryRule.getDynamicObject("e_receivingtype"));
            ruleMap.put("e_payertype", e_payertype);
            //客户、供应商、员工、对私客户
            String e_payer = entryRule.getString("e_payer");
            // Payer precedence: first the customer or supplier key matched from the counterparty,
            // then the entry's e_payer string, otherwise an explicit null. Example: a condition
            // mentioning IsSupplier with a matched counterparty stores the supplier's primary key.
            Object payerValue = dealPayerValue(detail,entryRule);
            if (!EmptyUtil.isEmpty(payerValue)){
                ruleMap.put("e_payer", payerValue);
            }else if (!CasHelper.isEmpty(e_payer)){
                ruleMap.put("e_payer", e_payer);
            }else {
            	ruleMap.put("e_payer", null);
            }
        }
        // Payments mirror the receipt branch with payment type, payee type and e_recer, and use
        // the same counterparty matching.
        if ("pay".equals(type)) {
            String payeetype = entryRule.getString("e_payeetype");
            ruleMap.put("e_paymenttype", entryRule.getDynamicObject("e_paymenttype"));
            ruleMap.put("e_payeetype", payeetype);
            // 客户、供应商、员工、对私客户
            String e_recer = entryRule.getString("e_recer");
            Object payerValue = dealPayerValue(detail,entryRule);
            if (!EmptyUtil.isEmpty(payerValue)){
                ruleMap.put("e_recer", payerValue);
            }else if (!CasHelper.isEmpty(e_recer)){
                ruleMap.put("e_recer", e_recer);
            }else {
            	ruleMap.put("e_recer", null);
            }
        }
        // The rule name key is always added, even when it is null. Fund flow item and remark are
        // added only when they are non-empty, so a missing key means the value is not set.
        String e_rulesname = entryRule.getString("e_rulesname");
        ruleMap.put("e_rulesname", e_rulesname);
        DynamicObject e_fundflowitem = entryRule.getDynamicObject("e_fundflowitem");
        if(!CasHelper.isEmpty(e_fundflowitem))ruleMap.put("e_fundflowitem", entryRule.getDynamicObject("e_fundflowitem"));
        String e_remark = entryRule.getString("e_remark");
        if(!CasHelper.isEmpty(e_remark))ruleMap.put("e_remark", entryRule.getString("e_remark"));
        return ruleMap;
    }

	/**
    *
    * 获取识别项目对应的交易明细业务来源规则名称
    *
    * @param detailDy 交易明细Dy
    *
    * @return 规则名称
    *
    **/
	public static String getNameByDetailApi(DynamicObject detailDy) {

		//查询交易明细,动态对象中已进行基础过滤
		Map<String, DynamicProperty> fldProperties = new HashMap<>();
		// Reloads the detail by its primary key so that the property map is filled for condition
		// evaluation.
		Object pkValue = detailDy.getPkValue();
		QFilter filter = new QFilter("id", "=", pkValue);
		DynamicObjectCollection detailAllDys = getBankDetailDy(fldProperties, new QFilter[] { filter });
		// Returns an empty string when the detail is not found, whereas getMatchRuleName returns a
		// single space when no rule matches.
		if (EmptyUtil.isEmpty(detailAllDys)) return "";

		return getMatchRuleName(detailAllDys.get(0), fldProperties);
	}

	/**
	 * @Description 异步按组织和规则回写交易明细的规则名称
	 * @param diffOrgSet 组织集合
	 * @param recPayRule 规则
	 * @param isDeleteDisEnable 是否为删除或禁用
	 */
	public static void asynRecPayRuleWriteByOrgAndType(Set<Object> diffOrgSet, DynamicObject recPayRule,boolean isDeleteDisEnable) {

		// Runs the write-back on a pool thread that carries the request context, so the caller
		// does not wait for it.
		ThreadPools.executeOnceIncludeRequestContext(
			"asynRecPayRuleWriteByOrgAndType", () -> recPayRuleWriteByOrgAndType(diffOrgSet,recPayRule,isDeleteDisEnable));
	}

	/**
	 * 根据认领规则匹配交易明细，返回匹配到的规则分录
	 *
	 * @param sourcebillid 交易明细id
	 * @param type 类型rec或pay
	 * @param includePay claim或all
	 * @return
	 */
	public static DynamicObject getClaimInfoByMatchRule(Long sourcebillid, String type, String includePay) {
		Map<String, DynamicProperty> fldProperties = new HashMap<>();
		QFilter filter = new QFilter("id", "=", sourcebillid);
		DynamicObjectCollection detailAllDys = getBankDetailDy(fldProperties, new QFilter[] { filter });
		if (!EmptyUtil.isEmpty(detailAllDys)) {
			DynamicObject rule = null;
			// "claim" loads rules restricted to the "recv" scheme (for receipts), while "all"
			// passes isWriteBack true, which drops the scheme restriction. Any other value leaves
			// the rule null and returns null.
			if (StringUtils.equals("claim", includePay)) {
				rule = getMatchingRule(detailAllDys.get(0), type, "recv", false);
			} else if (StringUtils.equals("all", includePay)) {
				rule = getMatchingRule(detailAllDys.get(0), type, "recv", true);
			}
			if (rule == null || CasHelper.isEmpty(rule)) {
				return null;
			}
			DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
			if (EmptyUtil.isEmpty(entryentity)) {
				return null;
			}
			for (int i = 0; i < entryentity.size(); i++) {
				DynamicObject entryrule = entryentity.get(i);
				// 操作方案为认领
				if ("recv".equals(entryrule.getString("e_handlescheme"))) {
					if (isMatchRule(entryrule, detailAllDys.get(0), fldProperties)) {
						return entryrule;
					}
				}
			}
		}
		return null;
	}

	/***
	 * @Description 获取分录所有组织
	 * @param recPayRule
	 * @return 组织id集合
	 */
	public static Set<Object> getEntryOrg(DynamicObject recPayRule) {
		DynamicObjectCollection entryRows = recPayRule.getDynamicObjectCollection("org_entry");
		// Returns null, not an empty set, when the rule has no organization rows.
		if (EmptyUtil.isEmpty(entryRows)) {
			return null;
		}
		// Skips rows with no organization and collects the primary keys of the rest.
		return entryRows.stream().map(o -> o.getDynamicObject("u_org")).filter(Objects::nonNull)
				.map(DataEntityBase::getPkValue).collect(Collectors.toSet());
	}

	/***
	 * @Description 获取规则分录所有规则名称
	 * @param recPayRule
	 * @return 规则名称集合
	 */
	public static Set<String> getEntryRuleName(DynamicObject recPayRule) {
		DynamicObjectCollection entryRows = recPayRule.getDynamicObjectCollection("entryentity");
		if (EmptyUtil.isEmpty(entryRows)) {
			// Returns an empty set when there are no entries; null names are dropped.
			return new HashSet<>();
		}
		return entryRows.stream().map(o -> o.getString("e_rulesname")).filter(Objects::nonNull).collect(Collectors.toSet());
	}

	private static String getMatchRuleName(DynamicObject detailAllDy, DynamicObject recPayRule,Map<String, DynamicProperty> fldProperties ) {
		// A single space marks "no rule matched"; it is the same blank value the write-back
		// stores.
		String ruleName = " ";
		// A null or disabled rule matches nothing.
		if (recPayRule == null || !recPayRule.getBoolean("enable")) {
			return ruleName;
		}
		DynamicObjectCollection entryEntity = recPayRule.getDynamicObjectCollection("entryentity");
		if (entryEntity.isEmpty()) {
			return ruleName;
		}
		// Entries are tried in order and the first passing entry's name is returned, whatever its
		// handling scheme.
		for (DynamicObject rule : entryEntity) {
			if (isMatchRule(rule, detailAllDy, fldProperties)) {
				return rule.getString("e_rulesname");
			}
		}
		return ruleName;
	}

	private static String getMatchRuleName(DynamicObject detailAllDy, Map<String, DynamicProperty> fldProperties) {
		// The direction comes from the amounts: a non-zero credit means "rec" and a non-zero debit
		// means "pay". Example: credit 100 and debit 0 give "rec". When both are non-zero, the
		// result is blank.
		BigDecimal creditAmount = detailAllDy.getBigDecimal("creditamount");
		BigDecimal debitAmount = detailAllDy.getBigDecimal("debitamount");
		if ((BigDecimal.ZERO.compareTo(creditAmount)!=0) && (BigDecimal.ZERO.compareTo(debitAmount)!=0)) {
			return " ";
		}
		String type = "";
		if (BigDecimal.ZERO.compareTo(creditAmount)!=0) {
			type = "rec";
		}
		if (BigDecimal.ZERO.compareTo(debitAmount)!=0) {
			type = "pay";
		}
		// isWriteBack true, so the rule is chosen without any handling-scheme restriction.
		DynamicObject rule = getMatchingRule(detailAllDy, type, "rule", true);
		return getMatchRuleName(detailAllDy, rule, fldProperties);
	}

	/***
	 * @Description 异步回写规则名称矫正数据
	 */
	private static void recPayRuleWriteByOrgAndType(Set<Object> diffOrgSet,DynamicObject recPayRule,boolean isDeleteDisable) {
		// 待认领，未生成认领单的
		QFilter receredFilter = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
		if (!CollectionUtils.isEmpty(diffOrgSet)) {
			receredFilter.and(new QFilter("company", "in", diffOrgSet));
		}
		// Limits the details to those modified from three months before now onward.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -3);
		Date beginDate = DateUtils.getDataFormat(calendar.getTime(),true);
		QFilter dateDetailFilter = new QFilter("modifytime", ">=", beginDate);
		// Only details whose claim notice bill number is a single space qualify.
		QFilter claimnoticebillfilter = new QFilter("claimnoticebillno", "=", " ");
		QFilter amountFilter =null;
		// 收款
		if ("rec".equals(recPayRule.getString("biztype"))) {
			amountFilter = new QFilter("creditamount", "!=", 0);
		}
		//付款
		if ("pay".equals(recPayRule.getString("biztype"))) {
			amountFilter = new QFilter("debitamount", "!=", 0);
		}
		// Delete or disable: every qualifying detail that carries one of this rule's entry names
		// gets its rule name reset to blank.
		if (isDeleteDisable) {//处理状态为禁用
			Set<String> ruleNames = recPayRule.getDynamicObjectCollection("entryentity").stream()
					.map(r -> r.getString("e_rulesname")).collect(Collectors.toSet());
			if (!ruleNames.isEmpty()) {
				QFilter ruleNameFilter = new QFilter("ruleName", "in", ruleNames);
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,rulename",
						new QFilter[] { receredFilter, amountFilter, dateDetailFilter, claimnoticebillfilter, ruleNameFilter });
				if(dynamicObjects.length == 0){
					return;
				}
				for (DynamicObject dynamicObject : dynamicObjects) {
					dynamicObject.set("rulename", " ");
				}
				// Saves in a new transaction that is separate from any surrounding one.
				try (TXHandle tx = TX.requiresNew()) {
					SaveServiceHelper.update(dynamicObjects);
					LOGGER.info("交易明细跨应用保存成功: {}", dynamicObjects.length);
				}
			}
		}else {//处理状态为启用或者修改状态为启用
			// 交易明细集合
			Map<String, DynamicProperty> fldProperties = new HashMap<>(16);
			// Enable or change: loads all qualifying details together with the property map used
			// to match them.
			DynamicObjectCollection detailDys = getBankDetailDy(fldProperties, new QFilter[] { receredFilter,amountFilter,dateDetailFilter,claimnoticebillfilter });
			if (detailDys == null || detailDys.isEmpty()){
				return;
			}

			// 保存所有记录
			Set<DynamicObject> details = new HashSet<>(detailDys.size());
			Map<String,Set<Long>> ruleNameMap = new HashMap<>(16);
			Set<String> ownRuleNames = getEntryRuleName(recPayRule);
			for (DynamicObject detailDy : detailDys) {
				// Every pending detail is rematched against this one rule only; details that don't
				// match get the blank name only when their current name belongs to this rule.
				String matchRuleName = getMatchRuleName(detailDy, recPayRule, fldProperties);
				if (" ".equals(matchRuleName) && !ownRuleNames.contains(detailDy.getString("rulename"))) {
					continue;
				}
				// Groups the detail ids by their new rule name; the blank name collects details
				// that this rule no longer matches.
				ruleNameMap.computeIfAbsent(matchRuleName, k -> new HashSet<>());
				ruleNameMap.computeIfPresent(matchRuleName, (k,v) -> {
					v.add(detailDy.getLong("id"));
					return v;
				});
			}
			for (Map.Entry<String, Set<Long>> entry : ruleNameMap.entrySet()) {
				entry.getValue().forEach(id -> {
					// Each update object carries only the detail id and its new rule name.
					DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
					dynamicObject.set("id", id);
					dynamicObject.set("rulename", entry.getKey());
					details.add(dynamicObject);
				});
			}
			// Nothing is saved when no detail changed.
			if (!details.isEmpty()){
				try (TXHandle tx = TX.requiresNew()) {
					SaveServiceHelper.update(details.toArray(new DynamicObject[0]));
					LOGGER.info("交易明细跨应用保存成功: {}", details.size());
				}
			}
		}
	}

	/**
	 * @Description 查询交易明细，并收集用到的交易明细字段
	 * @param fldProperties
	 * @param filters
	 * @return kd.bos.dataentity.entity.DynamicObjectCollection
	 */
	private static DynamicObjectCollection getBankDetailDy(Map<String, DynamicProperty> fldProperties, QFilter[] filters) {
		// Builds the select list from the entity metadata. Only aliased fields are taken, and
		// names containing "_id" are skipped.
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
		List<String> selProps = new ArrayList<>();
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		for (IDataEntityProperty property : properties) {
			if (StringUtils.isBlank(property.getAlias())) {
				continue;
			}
			String propName = property.getName();
			if (propName.contains("_id")) {
				continue;
			}

			// Basedata fields are expanded into their aliased subfields, and a nested basedata one
			// level further; for example, field f of basedata b becomes b.f.
			if (property instanceof BasedataProp) {
				BasedataProp bdProp = (BasedataProp) property;
				DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
				for (IDataEntityProperty prop : bdProperties) {
					if (StringUtils.isBlank(prop.getAlias()) || prop.getName().contains("_id")) {
						continue;
					}
					String secPropName = propName + "." + prop.getName();
					if (prop instanceof BasedataProp) {
						BasedataProp tProp = (BasedataProp) prop;
						DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
						for (IDataEntityProperty tp : tProperties) {
							if (StringUtils.isBlank(tp.getAlias()) || tp.getName().contains("_id")) {
								continue;
							}
							selProps.add(secPropName + "." + tp.getName());
						}
					} else {
						selProps.add(secPropName);
					}
				}
			} else {
				selProps.add(propName);
			}
		}
		String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]), ",");
		DynamicObjectCollection rows = null;
		// The DataSet is closed by try-with-resources after it is converted into a plain
		// collection.
		try (DataSet dsn = QueryServiceHelper.queryDataSet(RecPayRuleHelper.class.getName(), "bei_transdetail_cas",
				selectString, filters, null);) {
				rows= ORM.create().toPlainDynamicObjectCollection(dsn);
		}
		// The property map is filled only when rows were found and a map was passed. Its keys are
		// the select paths, and its values are the matching properties of the row type.
		if (rows != null && !rows.isEmpty() && fldProperties != null) {
			DynamicObjectType dType = rows.getDynamicObjectType();
			for (String prop : selProps) {
				fldProperties.put(prop, dType.getProperty(prop));
			}
		}
		int rowsize = rows==null?0:rows.size();
		LOGGER.info("得到转换后的交易明细数量为: "+ rowsize +"");
		return rows;
	}

	/**
	 * @Description 交易明细与某个规则匹配
	 * @param entryrule
	 * @param detailDy
	 * @param fldProperties
	 * @return 是匹配成功
	 */
	private static boolean isMatchRule(DynamicObject entryrule, DynamicObject detailDy,
			Map<String, DynamicProperty> fldProperties) {
		boolean isMatchRule = false;
		// 获取过滤条件
		String filterStr;
		// Prefers e_datafilter_TAG when the entry has it and it is non-blank; otherwise uses
		// e_datafilter.
		if(entryrule.containsProperty("e_datafilter_TAG") && StringUtils.isNotBlank(entryrule.getString("e_datafilter_TAG"))) {
			filterStr = entryrule.getString("e_datafilter_TAG");
		}else {
			filterStr = entryrule.getString("e_datafilter");
		}
		if (StringUtils.isNotBlank(filterStr)) {
			// Deserializes the stored condition and builds a formula string against the
			// transaction detail entity.
			CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");

			// bei_transdetail_cas 交易明细
			String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
			ISingleTaskContext taskContext = new SingleTaskContext();
			taskContext.setSrcEntityType(mainEntityType);
			// A condition that yields an empty formula imposes nothing, so the entry matches.
			if (!"".equals(baseFilterStr)) {
				try {
					@SuppressWarnings("unchecked")
					FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr,
							Boolean.FALSE);
					// Evaluates the formula against the row through the property map. An exception
					// is only logged and counts as no match.
					Boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, detailDy, null);
					if (baseBoolean) {
						isMatchRule = true;
					}
				} catch (Exception ee) {
					LOGGER.info("匹配异常，%s", ee.toString());
				}
			} else {
				isMatchRule = true;
			}
		} else {
			// An entry without a condition matches any detail.
			isMatchRule = true;
		}
		//处理单据为上划或下拨时,要验证是否匹配资金归集默认规则
		if (isMatchRule) {
			String bill = entryrule.getString("e_handlebill");
			// A passing upbill or downbill entry still fails unless the detail passes the
			// account-group check.
			if ((UP_BILL.equals(bill) || DOWN_BILL.equals(bill))) {
				// 资金归集默认规则,判断是否需要查询扩展单据类型
	            return isMatchFcaDefaultRule(detailDy);
			}
		}
		return isMatchRule;
	}
	
	/**
	 * Like isMatchRule, but returns the entry's handling bill on a match and null otherwise. It
	 * reads only e_datafilter_TAG.
	 */
	private static String matchRuleBill(DynamicObject entryrule, DynamicObject detailDy,
			Map<String, DynamicProperty> fldProperties) {
		String bill =null;
		// 获取过滤条件
		String filterStr = entryrule.getString("e_datafilter_TAG");
		if (!CasHelper.isEmpty(filterStr)) {
			CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
			// bei_transdetail_cas 交易明细
			String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
			ISingleTaskContext taskContext = new SingleTaskContext();
			taskContext.setSrcEntityType(mainEntityType);
			if (!"".equals(baseFilterStr)) {
				try {
					@SuppressWarnings("unchecked")
					FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr,
							Boolean.FALSE);
					// Evaluation errors are logged and leave the bill null, so a failing entry
					// looks the same as a non-matching one.
					Boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, detailDy, null);
					if (baseBoolean) {
						bill = entryrule.getString("e_handlebill");
					}
				} catch (Exception ee) {
					LOGGER.info("匹配异常，%s", ee.toString());
				}
			} else {
				bill = entryrule.getString("e_handlebill");
			}
		}else{
			// With no condition, the handling bill is returned directly; a null e_handlebill also
			// yields null.
			bill = entryrule.getString("e_handlebill");
		}
		// An upbill or downbill result is dropped to null unless the account-group check passes;
		// other bills are returned unchanged.
		if (bill != null && (UP_BILL.equals(bill) || DOWN_BILL.equals(bill))) {
			// 资金归集默认规则,判断是否需要查询扩展单据类型
			if (!isMatchFcaDefaultRule(detailDy)) {
				return null;
			}
		}
		return bill;
	}

	/**
	 * @Description 查询与交易明细相匹配的规则，先按组织查询，未查到再查询适用全部组织的规则
	 * @param detailAllDys 交易明细
	 * @param type 类型rec或pay
	 * @param dealBizType 操作方案
	 * @param isWriteBack 是否回写
	 * @return
	 */
	private static DynamicObject getMatchingRule(DynamicObject detailAllDys, String type, String dealBizType, boolean isWriteBack) {
		// Tries rules tied to the detail's company first, and only when there are none, rules with
		// no organization.
		QFilter ruleCommonFilter = getRuleCommonFilter(detailAllDys, type,false,dealBizType, isWriteBack);
		DynamicObject[] rules = BusinessDataServiceHelper.load("cas_recpayrule", selectProperties,
				new QFilter[] { ruleCommonFilter });
		if (rules.length == 0) {
			ruleCommonFilter = getRuleCommonFilter(detailAllDys, type,true, dealBizType, isWriteBack);
			rules = BusinessDataServiceHelper.load("cas_recpayrule", selectProperties,
					new QFilter[] { ruleCommonFilter });
		}
		if (rules.length == 0) {
			return null;
		}
		// Only the first loaded rule is used; this code sets no sort order.
		return rules[0];
	}

	private static QFilter getRuleCommonFilter(DynamicObject detailDy, String type, Boolean isFaceAllOrg, String dealBizType, Boolean isWriteBack) {
		Object company = detailDy.get("company.id");
		// Requires the rule's business type to equal the given type and the rule to be enabled.
		QFilter filter = new QFilter("biztype", "=", type).and(new QFilter("enable", "=", "1"));
		// The handling-scheme restriction applies only outside write-back and not to payments; for
		// example, a "pay" lookup loads rules whatever their entry schemes.
		if( !isWriteBack && !"pay".equals(type)) {
			filter.and(new QFilter("entryentity.e_handlescheme", "=", dealBizType));
		}
		if (!isFaceAllOrg) {
			filter.and(new QFilter("org_entry.u_org", "=", company));
		} else {
			// The fallback branch selects rules whose organization entry is empty.
			filter.and(QFilter.isNull("org_entry.u_org").or("org_entry.u_org", "=", null));
		}
		return filter;
	}
	private static QFilter getRuleCommonFilter(DynamicObject detailDy, String type, Boolean isFaceAllOrg) {
		Object company = detailDy.get("company.id");
		// Unlike the five-argument overload, this one always requires a "rule" scheme entry.
		QFilter filter = new QFilter("biztype", "=", type).and(new QFilter("enable", "=", "1")).and(
				new QFilter("entryentity.e_handlescheme", "=", "rule"));
		if (!isFaceAllOrg) {
			filter.and(new QFilter("org_entry.u_org", "=", company));
		} else {
			filter.and(QFilter.isNull("org_entry.u_org").or("org_entry.u_org", "=", null));
		}
		return filter;
	}

	/***
	 * 过滤条件中含客户或供应商判断时，按交易对手匹配对应的客户或供应商
	 *
	 * @return 返回基础资料主键或者null
	 */
	private static Object dealPayerValue(DynamicObject detailDO, DynamicObject entryrule) {
		// Matching is attempted only when the TAG condition mentions IsCustomer or IsSupplier;
		// when both appear, the supplier type wins.
		String filterStr = entryrule.getString("e_datafilter_TAG");
		if (EmptyUtil.isEmpty(filterStr)){
			return null;
		}
		if(!(filterStr.contains("IsCustomer")||filterStr.contains("IsSupplier"))){
			return null;
		}
		String entityName = AsstActTypeEnum.CUSTOMER.getValue();
		if (filterStr.contains("IsSupplier")){
			entityName = AsstActTypeEnum.SUPPLIER.getValue();
		}
		Object pkValue = detailDO.get("id");

		// Re-queries the detail for the fields the matcher reads: company, counterparty name and
		// account number, and bill number.
		DynamicObject detailDY = QueryServiceHelper.queryOne("bei_transdetail_cas","company.id,oppunit,oppbanknumber,billno",new QFilter("id","=",pkValue).toArray());
		String oppunitName = detailDY.getString("oppunit");
		Long companyId = detailDY.getLong("company.id");
		// Matches the counterparty name to a customer or supplier within the detail's company;
		// returns its primary key, or null when nothing is found.
		BaseDataBean baseDataBean = new BasedataMatcher().dealCustomerOrSupplier(entityName, detailDY, oppunitName, "bei_transdetail_cas", companyId, false);
		if(baseDataBean != null){
			return baseDataBean.getPkId();
		}
		return null;
	}

	public static void writerBackDetailInfo(DynamicObject bizBill, String receredWay, String e_rulename) {
		// Asks the remote bei service to store the receipt way and rule name on the source detail.
		// Failures are only logged, so the caller continues.
		try {
			long sourcebillid = bizBill.getLong("sourcebillid");
			DispatchServiceHelper.invokeBizService("tmc", "bei", "smartRecPayHelperService",
					"saveDetailReceredWayAndRuleNameApi", new Object[]{sourcebillid, receredWay, e_rulename});
		} catch (Exception e) {
			LOGGER.warn(e);
		}
	}

	public static void writerBackDetailInfoByHandMerge(Object[] detailsIds, String receredWay) {
		// Same remote service, setting the receipt way for several details. Unlike
		// writerBackDetailInfo, a failure is logged and then rethrown as KDBizException, which
		// stops the caller's operation.
		try {
			DispatchServiceHelper.invokeBizService("tmc", "bei", "smartRecPayHelperService", "setReceredWay",
					new Object[] { detailsIds, receredWay });
		} catch (Exception e) {
			LOGGER.info("====业务单据保存,反写交易明细信息微服务报错" + ExceptionUtils.getExceptionStackTraceMessage(e));
			throw new KDBizException(ResManager.loadKDString("业务单据保存，反写交易明细入账方式微服务报错。",
					"RecPayRuleHelper_1", "fi-cas-business", new Object[0]));
		}
	}
}
