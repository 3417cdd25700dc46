/*
 * Builds the tree of cash journal report nodes. Before the base tree query runs, it reads the
 * selected accounts, orgs, display type and app id from the filter. It then narrows the org list
 * to two copies, one for the orgs the current user may export and one for those they may print.
 * Its account query returns the accounts for those nodes, keeping closed accounts only when asked
 * and only if they closed on or after the begin date.
 */
package kd.fi.cas.formplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.DateUtils;

public class CashJournalTreeRpt  extends JournalBaseTreeRpt  {
    public CashJournalTreeRpt() {
        this.orgControlName = "org";
    }
    
    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, final String nodeId) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        // Fields set here are read later by the inherited query and by getAcctPlainColl, so they
        // must be assigned before super.query runs.
        acctColl = filterInfo.getDynamicObjectCollection("accountcash");
        String showtype = filterInfo.getString("showType");
        // showType keeps its previous value when the filter has no showType item; the form's
        // beforeQuery normally supplies one.
        if(showtype != null)
            showType = showtype;
        orgColl = filterInfo.getDynamicObjectCollection(orgControlName);
        String appId = filterInfo.getString("appid");
        // Export permission on the cash journal report for this app decides which orgs may be
        // exported.
        HasPermDimObjResult exportPermDimObjs = PermissionHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId, "cas_cashjournalformrpt", "4FSLVAB29ITT");
        // Full dimension permission keeps every selected org; otherwise only orgs whose id is in
        // the permitted list are kept.
        if (exportPermDimObjs.hasAllDimObjPerm()) {
            exportOrgColl = orgColl;
        }else{
            DynamicObjectCollection authOrgColl = new DynamicObjectCollection();
            List<Long> authOrgIds = exportPermDimObjs.getHasPermDimObjs();
            for (DynamicObject org : orgColl) {
                if (authOrgIds.contains(org.getLong("id"))) {
                    authOrgColl.add(org);
                }
            }
            exportOrgColl = authOrgColl;
        }
        // The print permission is checked the same way, giving a separate org list for printing.
        HasPermDimObjResult printPermDimObjs = PermissionHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId, "cas_cashjournalformrpt", "4FSLZMX5JTT1");
        if (printPermDimObjs.hasAllDimObjPerm()) {
            printOrgColl = orgColl;
        }else{
            DynamicObjectCollection authOrgColl = new DynamicObjectCollection();
            List<Long> authOrgIds = printPermDimObjs.getHasPermDimObjs();
            for (DynamicObject org : orgColl) {
                if (authOrgIds.contains(org.getLong("id"))) {
                    authOrgColl.add(org);
                }
            }
            printOrgColl = authOrgColl;
        }
        return super.query(queryParam, nodeId);
    }
    
    /**
     * Queries accounts by the chosen account ids, or by the chosen orgs when no accounts are
     * picked, with the same fields and aliases as the form plugin's query.
     */
    @Override
    public DynamicObjectCollection getAcctPlainColl() {
        QFilter filter;
        if (acctColl != null) {
            filter = new QFilter("id", "in", OrgHelper.getIdList(acctColl));
        } else {
            filter = new QFilter("org", "in", OrgHelper.getIdList(orgColl));
        }
        if (!isContainClosed) {
            filter = filter.and(new QFilter("closestatus", "=", "0"));
        } else {
            // 包含已销户账户：仅取未销户或在开始日期后销户的账户
            QFilter qFilter = QFilter.of("(closedate = null or closedate >= ?)",
                    new Object[] {DateUtils.getDataFormat(beginDate, true)});
            filter.and(qFilter);
        }
        DynamicObjectCollection acctPlainColl = QueryServiceHelper.query(this.getAlgoKey("getAcctPlainColl"),
            "cas_accountcash",
                "id,name as acctname,number as acctnumber,org.id as orgid,org.name as orgname,"
                    + "currency.fbasedataid.id as currencyid,currency.fbasedataid.name as currencyname",
                filter.toArray(), null);
        return acctPlainColl;
    }
}
