/*
 * Supplies the bank journal tree report with its accounts and its account-to-org matching. query
 * reads the filter into inherited fields: the org control mode, the chosen accounts and orgs, and
 * the org subsets allowed for export and for printing. It then delegates to the parent query.
 * getAcctPlainColl queries bank accounts from those fields and, in "org" mode, caches each
 * account's authority orgs. isAuthOrg then checks an account against an org with that cache in
 * "org" mode, or by the account's opening org otherwise.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.DateUtils;

/**
 * @Description: 银行日记账联查树报表-主插件
 */
public class BankJournalTreeRpt extends JournalBaseTreeRpt {

    @Override
    public List<TreeNode> query(final ReportQueryParam queryParam, final String nodeId) throws Throwable {
        final FilterInfo filterInfo = queryParam.getFilter();
        final String queryorgtype = filterInfo.getString("queryorgtype");
        // Any value other than "org", including null, selects the opening-org mode.
        if ("org".equals(queryorgtype)) {
            orgControlName = "org";
        } else {
            orgControlName = "openorg";
        }
        final String showtype = filterInfo.getString("showType");
        // The show type is replaced only when the filter supplies one; otherwise the inherited
        // value stays.
        if (showtype != null) {
            showType = showtype;
        }
        acctColl = filterInfo.getDynamicObjectCollection("accountbank");
        orgColl = filterInfo.getDynamicObjectCollection(orgControlName);

        //导出统计按钮权限
        String appId = filterInfo.getString("appid");
        HasPermDimObjResult exportPermDimObjs = PermissionHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId, "cas_bankjournalformrpt", "4FSLVAB29ITT");
        // A user with permission on every org keeps the full org set for export. Otherwise only
        // the selected orgs whose ids are in the permitted list are kept.
        if (exportPermDimObjs.hasAllDimObjPerm()) {
            exportOrgColl = orgColl;
        } else {
            DynamicObjectCollection authOrgColl = new DynamicObjectCollection();
            List<Long> authOrgIds = exportPermDimObjs.getHasPermDimObjs();
            for (DynamicObject org : orgColl) {
                if (authOrgIds.contains(org.getLong("id"))) {
                    authOrgColl.add(org);
                }
            }
            exportOrgColl = authOrgColl;
        }

        //统计打印权限
        HasPermDimObjResult printPermDimObjs = PermissionHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId, "cas_bankjournalformrpt", "4FSLZMX5JTT1");
        // The print org set is narrowed the same way, using the print permission item.
        if (printPermDimObjs.hasAllDimObjPerm()) {
            printOrgColl = orgColl;
        } else {
            DynamicObjectCollection authOrgColl = new DynamicObjectCollection();
            List<Long> authOrgIds = printPermDimObjs.getHasPermDimObjs();
            for (DynamicObject org : orgColl) {
                if (authOrgIds.contains(org.getLong("id"))) {
                    authOrgColl.add(org);
                }
            }
            printOrgColl = authOrgColl;
        }

        // All the fields above are set before the parent query runs.
        return super.query(queryParam, nodeId);
    }

    @Override
    public DynamicObjectCollection getAcctPlainColl() {
        List<QFilter> filters = new ArrayList<>();
        // Explicitly chosen accounts replace the org-based account filter entirely.
        if (acctColl != null) {
            //重新设定账户过滤条件
            filters.add(new QFilter("id", "in", OrgHelper.getIdList(acctColl)));
        } else {
            if ("org".equals(orgControlName)) {
                List<QFilter> listQ = new ArrayList<>(1);
                // In "org" mode, accounts are selected through their use-authority orgs instead of
                // their opening org.
                listQ.add(AccountBankHelper.getUseAuthAccountBankFilterByOrg(OrgHelper.getIdList(orgColl)));
                filters.addAll(listQ);
            } else if ("openorg".equals(orgControlName)) {
                filters.add(new QFilter("openorg", "in", OrgHelper.getIdList(orgColl)));
            }
        }
        //除开封存账户
        if (!isContainClosed) {
            filters.add(new QFilter("acctstatus", "!=", "closed"));
        } else {
            //封存日期为空或不早于查询开始日期
            QFilter qFilter = QFilter.of("(closedate = null or closedate >= ?)", new Object[]{DateUtils.getDataFormat(beginDate, true)});
            filters.add(qFilter);
        }
        // Virtual accounts are excluded in every case.
        filters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        // The aliases acctname, acctnumber, orgid, orgname, currencyid and currencyname are the
        // column names that callers read from the result rows; isAuthOrg uses orgid.
        String selectFields = "id,name as acctname,number as acctnumber,openorg.id as orgid,openorg.name as orgname,currency.fbasedataid.id as currencyid,currency.fbasedataid.name as currencyname";
        final DynamicObjectCollection queryResult = QueryServiceHelper.query("bd_accountbanks", selectFields, filters.toArray(new QFilter[0]));

        //缓存账户对应的权限组织,提升性能
        if ("org".equals(orgControlName) && queryResult != null && queryResult.size() > 0) {
            acctAuthOrgs = new HashMap<>(queryResult.size());
            for (DynamicObject acct : queryResult) {
                long acctId = acct.getLong("id");
                Set<Long> userAuthorityOrgs = AccountBankHelper.getUseAuthorityOrg(acctId);
                acctAuthOrgs.put(acctId, userAuthorityOrgs);
            }
        }
        return queryResult;
    }

    /**
     * 根据属组织机构的控制方式 判断账户与组织是否有权限
     */
    @Override
    protected boolean isAuthOrg(DynamicObject acct, long orgId) {
        if ("org".equals(orgControlName)) {
            long acctId = acct.getLong("id");
            // With no cache, for example in "org" mode with an empty account result, every account
            // is treated as unauthorised.
            if (acctAuthOrgs == null) {
                return false;
            } else {
                Set<Long> userAuthorityOrgs = acctAuthOrgs.get(acctId);
                if (userAuthorityOrgs != null && userAuthorityOrgs.contains(orgId)) {
                    return true;
                }
            }
            return false;
        } else {
            // Opening-org mode compares the orgid alias from getAcctPlainColl with the given org,
            // so acct must be one of those query rows.
            return acct.getLong("orgid") == orgId;
        }
    }
}
