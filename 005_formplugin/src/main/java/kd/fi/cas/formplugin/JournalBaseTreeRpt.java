/*
 * Builds the left-hand tree of a journal report as a flat list where each organization node is
 * followed by its account nodes, linked by parent id. query reads the filter into the shared date,
 * currency and closed-account fields and gets account rows from the subclass through
 * getAcctPlainColl. It then builds the display tree, plus export and print trees from
 * exportOrgColl and printOrgColl, which it caches. Subclasses fill the organization collections
 * before query runs.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.fi.cas.formplugin.journalprintall.JournalPrintHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.sdk.annotation.SdkDeprecated;

public abstract class JournalBaseTreeRpt extends AbstractReportTreeDataPlugin {

	protected String orgControlName;
	protected DynamicObjectCollection orgColl;
	protected DynamicObjectCollection exportOrgColl;
	protected DynamicObjectCollection printOrgColl;
	protected DynamicObjectCollection acctColl;
	protected DynamicObjectCollection currencyColl;
	protected boolean isContainClosed;
	// 缓存当前账号权限的组织
	protected Map<Long, Set<Long>> acctAuthOrgs;
	// "1" 显示账户名称，其他显示账号
	protected String showType = "2";
	/**
	 * Both dates are set by query; in period mode a missing begin or end period leaves the earlier
	 * value in place.
	 */
	protected Date endDate = null;
	protected Date beginDate = null;

	@SdkDeprecated
	public List<TreeNode> query(ReportQueryParam queryParam, String nodeId) throws Throwable {
		FilterInfo filterInfo = queryParam.getFilter();
		// No organizations loaded yet gives an empty tree.
		if (orgColl == null) {
			return new ArrayList<TreeNode>(10);
		}
		// 按照期间类型查询，组织多选的情况下过滤组织
		int type = filterInfo.getInt("datetype");
		// With several organizations and period-based dates (datetype 1), only organizations whose
		// period type id equals the selected period type stay, and the removal changes the shared
		// orgColl itself.
		if (orgColl.size() > 1 && type == 1) {
			DynamicObject periodType = filterInfo.getDynamicObject("periodtype");
			if (periodType == null) {
				throw new KDBizException(
						ResManager.loadKDString("请选择期间类型。", "JournalBaseTreeRpt_0", "fi-cas-formplugin", new Object[] {}));
			}
			// Walks backwards so removing index i does not shift the entries still to be checked.
			for (int i = orgColl.size() - 1; i >= 0; i--) {
				DynamicObject org = orgColl.get(i);
				long orgId = (Long) org.getPkValue();
				long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
				if (periodTypeId != periodType.getLong("id")) {
					orgColl.remove(i);
				}
			}
		}
		if (type == 1) {
			DynamicObject beginPeriodDo = filterInfo.getDynamicObject("beginperiod");
			DynamicObject endPeriodDo = filterInfo.getDynamicObject("endperiod");
			if (beginPeriodDo != null) {
				this.beginDate = beginPeriodDo.getDate("begindate");
			}
			if (endPeriodDo != null) {
				this.endDate = endPeriodDo.getDate("enddate");
			}
		} else {
			this.endDate = filterInfo.getDate("enddate");
			this.beginDate = filterInfo.getDate("begindate");
		}
		this.currencyColl = filterInfo.getDynamicObjectCollection("currency");
		this.isContainClosed = filterInfo.getBoolean("iscontainclosed");

		DynamicObjectCollection acctPlainColl = getAcctPlainColl();
		List<kd.bos.entity.tree.TreeNode> rootNodeList = getTreeNodes(orgColl, acctPlainColl);
		// If every organization was dropped for having no accounts, the first one is still shown
		// alone.
		if (rootNodeList.size() <= 0 && !orgColl.isEmpty()) {
			DynamicObject org = orgColl.get(0);
			kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode();
			node.setId(org.getString("id"));
			node.setText(org.getString("name"));
			node.setIsOpened(true);
			rootNodeList.add(node);
		}

		// The export and print trees use the same account rows and currency filter, and
		// JournalPrintHelper stores them under the keys export and print.
		List<kd.bos.entity.tree.TreeNode> exportNodeList = getTreeNodes(exportOrgColl, acctPlainColl);
		List<kd.bos.entity.tree.TreeNode> printNodeList = getTreeNodes(printOrgColl, acctPlainColl);
		JournalPrintHelper.cacheLeftNodes(exportNodeList, queryParam, "export");
		JournalPrintHelper.cacheLeftNodes(printNodeList, queryParam, "print");
		return rootNodeList;
	}

	/**
	 * An org node is removed only when no account passes isAuthOrg for it; if its accounts exist
	 * but the currency filter rejects them all, the node stays without children. A null
	 * currencyColl turns currency filtering off.
	 */
	private List<TreeNode> getTreeNodes(DynamicObjectCollection orgColl, DynamicObjectCollection acctPlainColl) {
		List<kd.bos.entity.tree.TreeNode> rootNodeList = new ArrayList<TreeNode>(orgColl.size());
		for (int i = 0; i < orgColl.size(); i++) {
			DynamicObject org = orgColl.get(i);
			kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode();
			node.setId(org.getString("id"));
			node.setText(org.getString("name"));
			node.setIsOpened(true);
			rootNodeList.add(node);
			boolean orgNodeHasChild = false;
			for (int j = 0; j < acctPlainColl.size(); j++) {
				DynamicObject acct = acctPlainColl.get(j);
				if (isAuthOrg(acct, org.getLong("id"))) {
					orgNodeHasChild = true;
					if (currencyColl != null) {
						if (isContains(currencyColl, acct.getLong("currencyid"))) {
							kd.bos.entity.tree.TreeNode nodeChild = getOneNodeChild(acct, org.getString("id"));
							rootNodeList.add(nodeChild);
						}
					} else {
						kd.bos.entity.tree.TreeNode nodeChild = getOneNodeChild(acct, org.getString("id"));
						rootNodeList.add(nodeChild);
					}
				}
			}
			if (!orgNodeHasChild) {
				rootNodeList.remove(node);
			}
		}
		return rootNodeList;
	}

	private kd.bos.entity.tree.TreeNode getOneNodeChild(DynamicObject acct, String orgId) {
		kd.bos.entity.tree.TreeNode nodeChild = new kd.bos.entity.tree.TreeNode();
		// Joins currency id, account id, org id and account name with hyphens, e.g. 1-200-100-Cash
		// for currency 1, account 200 under org 100.
		nodeChild.setId(acct.getString("currencyid") + "-" + acct.getString("id") + "-" + orgId + "-"
				+ acct.getString("acctname"));
		// Only showType "1" shows the account name; any other value, including the default "2",
		// shows the account number, and both add the currency name.
		if ("1".equalsIgnoreCase(showType)) {
			nodeChild.setText(acct.getString("acctname") + " " + acct.getString("currencyname"));
		} else {
			nodeChild.setText(acct.getString("acctnumber") + " " + acct.getString("currencyname"));
		}
		nodeChild.setParentid(orgId);
		return nodeChild;
	}

	/**
	 * 获取显示的账户数据
	 */
	public abstract DynamicObjectCollection getAcctPlainColl();

	/**
	 * 集合中是否包含指定id的对象
	 */
	protected boolean isContains(DynamicObjectCollection coll, long id) {
		// Compares each element's id in turn; an empty collection gives false.
		boolean flag = false;
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject object = coll.get(i);
			if (object.getLong("id") == id) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 获取算法key
	 */
	protected String getAlgoKey(String methodName) {
		// Uses the runtime class, so a subclass gets its own full class name followed by
		// .methodName.
		return this.getClass().getName() + "." + methodName;
	}

	protected boolean isAuthOrg(DynamicObject acct, long orgId) {
		// An account belongs to an organization when its orgid equals the given id; subclasses can
		// override this.
		return acct.getLong("orgid") == orgId;
	}

}
