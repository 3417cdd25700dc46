/*
 * Builds ORM QFilter conditions that either select or leave out accounts, banks and settlement
 * types tied to one fixed bank category number, plus inner accounts of organizations whose app
 * parameter turns off showing them. Most builders first load matching ids from bd_accountbanks,
 * bd_finorginfo or bd_bankcgsetting and turn them into a not-in filter. When nothing matches, they
 * fall back to a filter that passes any nonzero id, so callers still get a condition.
 * notVirtualAcctAndInnerAccountToBillQf passes through innerAccountIsolateFilter and then
 * getInnerAccountFilterByOrgs to add the inner-account rule. The only shared value is the constant
 * category number.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class VisibleVirtualAcctHelper {
	
	/**
	 * Bank category number that marks virtual banks and accounts; each category lookup in this
	 * class compares against it.
	 */
	private static final String number = "BC-9999";
	/**
	 * 隐藏虚拟账户新增
	 * @return
	 */
	public static QFilter virtualAcctQfNew(){
		// Only the id is loaded; if several categories carry the number, the first one is used.
		DynamicObject[] bdType = BusinessDataServiceHelper.load("bd_bankcgsetting", "id", new QFilter[] {new QFilter("number", QCP.equals,number)});
		if (EmptyUtil.isNoEmpty(bdType)) {
			return new QFilter("bank.bank_cate.id", QCP.not_equals, bdType[0].getLong("id"));
		}
		// No such category exists, so category id 0 is excluded instead, and the caller still gets
		// a usable condition.
		return new QFilter("bank.bank_cate.id", QCP.not_equals,0L);
	}
	
	/**
	 * 虚拟账户
	 * @return
	 */
	@SdkDeprecated
	public static QFilter virtualAcctQf(){
			return new QFilter("isvirtual", QCP.equals, "1");
	}
	/**
	 * 不显示虚拟清算方式
	 * @return
	 */
	public static QFilter notVirtualSettleQf(){
		return new QFilter("settlementtype", QCP.not_equals, SettleMentTypeEnum.VIRTUAL.getValue());
	}

	/**
	 * 不显示虚拟账户的银行
	 * @return 账户
	 */
	public static QFilter notVirtualBankQf() {
		// Collects primary keys of financial institutions whose bank category has the constant
		// number.
		DynamicObject[] load = BusinessDataServiceHelper.load("bd_finorginfo", "id", new QFilter[]{new QFilter("bank_cate.number", QCP.equals, number)});
		if (load.length > 0) {
			List<Object> collect = Arrays.stream(load).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			return new QFilter("id", "not in", collect);
		} else {
			// Nothing to exclude, so this condition passes every id other than 0.
			return new QFilter("id", "!=", 0);
		}
	}

	/**
	 * 虚拟账户的银行
	 * @return 账户
	 */
	public static QFilter virtualBankQf() {
		return new QFilter("bank_cate.number", QCP.equals, number);
	}

	/**
	 * Returns quoted names separated by commas, each bank followed by a copy with the localized
	 * subtotal label, or null when no bank has the category; with the default label, banks A and B
	 * give 'A','A小计','B','B小计'.
	 */
	public static String getVirtualBank() {
		DynamicObject[] load = BusinessDataServiceHelper.load("bd_finorginfo", "id,name", new QFilter[]{new QFilter("bank_cate.number", QCP.equals, number)});
		StringBuilder bankFilter = new StringBuilder();
		if (load.length > 0) {
			for (int i = 0; i < load.length; i++) {
				// 银行名称+小计
				if (i == load.length -1){
					bankFilter = bankFilter.append('\'').append(load[i].getString("name")).append('\'').append(',');
					bankFilter =  bankFilter.append('\'').append(load[i].getString("name")).append(ResManager.loadKDString("小计","VisibleVirtualAcctHelper_0",
							"fi-cas-business", new Object[0])).append('\'');
				}else{
					bankFilter = bankFilter.append('\'').append(load[i].getString("name")).append('\'').append(',');
					bankFilter = bankFilter.append('\'').append(load[i].getString("name")).append(ResManager.loadKDString("小计","VisibleVirtualAcctHelper_0",
							"fi-cas-business", new Object[0])).append('\'').append(',');
				}

			}
			return bankFilter.toString();
		}else{
			return null;
		}
	}

	/**
	 * 剔除虚拟账户
	 * @return
	 */
	@SdkDeprecated
	public static QFilter notVirtualAcctQf(){
		// Loads every bank account flagged isvirtual = "1" and excludes them by their own id.
		DynamicObject[] loads = BusinessDataServiceHelper.load("bd_accountbanks", "id",
	    new QFilter("isvirtual", QCP.equals, "1").toArray());
		if(loads.length>0){
			List<Object> collect = Arrays.stream(loads).map(DataEntityBase::getPkValue).collect(Collectors.toList());
				return new QFilter("id", QCP.not_in, collect);
		}else{
			return new QFilter("id", QCP.not_equals, 0);
		}
	}

	/**
	 * Excludes, on the bill field named by accountBankName, accounts that are virtual or that are
	 * inner accounts of organizations hiding them; the empty-result fallback tests "id" rather
	 * than that field.
	 */
	public static QFilter notVirtualAcctAndInnerAccountToBillQf(SetFilterEvent e,IFormView view,String accountBankName) {
		QFilter virtualQFilter = new QFilter("isvirtual", QCP.equals, "1");

		QFilter innerAccountQFilter = innerAccountIsolateFilter(e,view);
		if(null != innerAccountQFilter){
			// OR merges both rules so a single load fetches both sets of account ids.
			virtualQFilter = virtualQFilter.or(innerAccountQFilter);
		}
		DynamicObject[] loads = BusinessDataServiceHelper.load("bd_accountbanks", "id",
				new QFilter[]{virtualQFilter});
		if(loads.length>0){
			List<Object> collect = Arrays.stream(loads).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			return new QFilter(accountBankName, QCP.not_in, collect);
		}else{
			return new QFilter("id", QCP.not_equals, 0);
		}
	}

	/**
	 * 结算账户隔离  内部户
	 * @param e
	 * @param view
	 * @return
	 */
	private static QFilter innerAccountIsolateFilter(SetFilterEvent e, IFormView view) {
		QFilter mainOrgQFilter = e.getMainOrgQFilter();
		List<Long> orgIds;
		// A main-organization filter on the list supplies the org ids directly; otherwise the orgs
		// come from the current user's authorization for this app and bill form.
		if (Objects.nonNull(mainOrgQFilter)) {
			// 取主组织过滤条件中的组织
			orgIds = (ArrayList) e.getMainOrgQFilter().getValue();
		} else {
			// 无主组织过滤时取当前用户有权限的资金组织
			orgIds = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
					view.getFormShowParameter().getAppId(),
					((BillList)e.getSource()).getBillFormId(),
					"47150e89000000ac");
		}
		// Without orgs there is no inner-account rule, and the caller filters virtual accounts
		// only.
		if(null == orgIds || orgIds.isEmpty()){
			return null;
		}
		return getInnerAccountFilterByOrgs(orgIds);
	}

	/**
	 * 根据财务组织集合获取“结算账号隔离”的内部户过滤条件
	 *
	 * @param orgIds  财务组织id集合
	 * @return QFilter 符合组织是否显示内部户条件的内部户过滤条件
	 */
	public static QFilter getInnerAccountFilterByOrgs(List<Long> orgIds) {
		// 1. 批量查询组织的应用参数
		Map<String, Map<String, Object>> orgParamMap = SystemParameterHelper
				.loadBatchAppParameterByOrg(orgIds);
		// 2. 找出未勾选显示内部户的组织
		List<Long> queryOrg = orgParamMap.entrySet().stream().filter((entry) -> {
			Map<String, Object> value = entry.getValue();
			// Organizations with no loaded parameters stay visible.
			if (value == null) {
				return false;
			}
			Boolean showInnerAccount = (Boolean) value.get("isshowinternalaccount");
			// Only an explicit false hides inner accounts; a missing setting counts as showing
			// them.
			return showInnerAccount != null && !showInnerAccount;
		}).map((s) -> {
			// Parameter map keys are org ids as strings; a non-numeric key would throw
			// NumberFormatException.
			return Long.parseLong(s.getKey());
		}).collect(Collectors.toList());
		if (queryOrg.isEmpty()) {
			return null;
		}
		// Matches institutions with finorgtype "1" whose company is one of the hiding
		// organizations.
		QFilter filter = new QFilter("finorgtype", "=", "1");
		filter.and(new QFilter("company", "in", queryOrg));
		return filter;
	}

	/**
	 * 剔除虚拟账户（按单据的账户字段）
	 * @return
	 */
	public static QFilter notVirtualAcctToBillQf(){
		DynamicObject[] loads = BusinessDataServiceHelper.load("bd_accountbanks", "id",
				new QFilter("isvirtual", QCP.equals, "1").toArray());
		if(loads.length>0){
			List<Object> collect = Arrays.stream(loads).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			// Same set of virtual accounts as notVirtualAcctQf, but compared against the bill's
			// accountbank field.
			return new QFilter("accountbank", QCP.not_in, collect);
		}else{
			return new QFilter("id", QCP.not_equals, 0);
		}
	}
	

	public static QFilter virtualOrNotAcctQf(Boolean virtual) {
		// True selects virtual accounts; any other value gets the exclusion filter.
		if (CasHelper.isNotEmpty(virtual) && virtual){
			return virtualAcctQf();
		}else{
			return notVirtualAcctQf();
		}
	}
	
	public static Boolean checkVirtualAcct(Long id) {
		if (CasHelper.isNotEmpty(id)) {
			// Loads the category by id through the cache; it is virtual when its number equals the
			// constant.
			Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache("bd_bankcgsetting", "number", new QFilter("id", QCP.equals, id).toArray());
			for (DynamicObject data : dataMap.values()) {
				if (CasHelper.isNotEmpty(data) && number.equals(data.getString("number"))) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static Boolean checkVirtualAcct(DynamicObject defaultPayAccount) {
		if (CasHelper.isEmpty(defaultPayAccount)) {
			return false;
		}
		// Reads the account's own isvirtual flag instead of checking its bank category.
		return defaultPayAccount.getBoolean("isvirtual");
	}
}
