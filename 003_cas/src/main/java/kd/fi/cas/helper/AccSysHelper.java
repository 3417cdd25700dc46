/*
 * Finds the company an organization belongs to by walking the bos_org_structure views, then uses
 * that company to fetch base accounting info; it also gathers bank account ids from all account
 * groups. getBaseAccountingInfo goes through the three-argument getCompanyByOrg. That method first
 * checks the org in the tree type 10 default view and, failing that, climbs parents in the tree
 * type 15 default view, checking each parent again in the type 10 view. The company comes back as
 * a map with keys id, number and name, or as an empty map when none is found.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class AccSysHelper {

    private static Log logger = LogFactory.getLog(AccSysHelper.class);

    /**
     * 根据组织所属公司获取基础核算信息
     * @param orgId
     * @return
     */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String,Object> companyByOrg = getCompanyByOrg(orgId);
        // A null or zero orgId, or an org with no company match, gives an empty map, so the caller
        // receives null rather than an empty result.
        if(null==companyByOrg || companyByOrg.size()==0){
            return null;
        }else{
            // A null or empty result from the base data service is also turned into null.
            Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo((Long) companyByOrg.get("id"));
            if(null==baseAccountingInfo || baseAccountingInfo.size() ==0){
                return null;
            }else{
                return baseAccountingInfo;
            }
        }
    }

    /**
     * 根据业务单元组织获取所属公司
     * @param orgId
     * @return
     */
    private static Map<String, Object> getCompanyByOrg(Long orgId) {
        // Both flags are true: the first view must have isbizunit set, and the upward search is
        // allowed.
        return getCompanyByOrg(orgId,Boolean.TRUE,Boolean.TRUE);
    }

    /**
     * 功能描述：根据业务单元获取所属公司
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean isSerrchUpward) {
        Map<String, Object> mpCompany = new HashMap<String, Object>(3);
        if (orgId == null || orgId == 0L) {
            return mpCompany;
        }
        // 1、查询行政组织视图 【行政】
        // 要查询的字段
        String selectFields = "org,org.number,org.name,org.orgpattern.patterntype,longnumber,isbizunit";
        // 组合查询条件
        QFilter treeTypeFilter = new QFilter("view.treetype", QCP.equals, "10");
        QFilter isDefaultViewFilter = new QFilter("view.isdefault",QCP.equals,Boolean.TRUE);
        QFilter isbizunitFilter=null;
        if (isBizUnit) {
            isbizunitFilter = new QFilter("isbizunit",QCP.equals,Boolean.TRUE);
        }
        QFilter orgFilter = new QFilter("org",QCP.equals,orgId);
        QFilter[] filters=null;
        // When isBizUnit is false, the isbizunit filter stays null and is left out of the array.
        if (isBizUnit) {
            filters = new QFilter[] {treeTypeFilter, isDefaultViewFilter,orgFilter,isbizunitFilter};
        } else {
            filters = new QFilter[] {treeTypeFilter, isDefaultViewFilter,orgFilter};
        }
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields,filters);
        if (orgInfo != null) {
            // Despite its name, parentOrg here is the org of the matched row itself, so a direct
            // hit returns the given org as the company; if that reference is null, the empty map
            // is returned and no upward search happens.
            DynamicObject parentOrg = orgInfo.getDynamicObject("org");
            if (parentOrg != null) {
                mpCompany.put("id", parentOrg.getPkValue());
                mpCompany.put("number", parentOrg.get("number"));
                mpCompany.put("name", parentOrg.getString("name"));
            }
            return mpCompany;
        }
        // 2、查询 支持向上获取公司 【管理 】
        if (isSerrchUpward == false) {
            return mpCompany;
        }
        selectFields = "org,org.number,org.name,org.orgpattern.patterntype,longnumber,parent";
        treeTypeFilter = new QFilter("view.treetype",QCP.equals,"15");
        isDefaultViewFilter = new QFilter("view.isdefault",QCP.equals,Boolean.TRUE);
        orgFilter = new QFilter("org",QCP.equals,orgId);
        filters = new QFilter[] {treeTypeFilter, isDefaultViewFilter,orgFilter};
        orgInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields,filters);
        if (orgInfo != null) {
            // 获取其父级
            DynamicObject parentOrg = orgInfo.getDynamicObject("parent");
            if (parentOrg != null) {
               // The recursion keeps the same flags, so each ancestor is tried in the type 10 view
               // first; e.g. for org A with parent B, A has no matching type 10 row, so B is
               // looked up, and if B has one, B's id, number and name are returned.
               return getCompanyByOrg(Long.valueOf(parentOrg.getLong("id")), isBizUnit,isSerrchUpward);
            } else {
                // 父级为空，则查询当前业务单元所在的公司组织
                parentOrg = orgInfo.getDynamicObject("org");
                if (parentOrg != null) {
                    mpCompany.put("id", parentOrg.getPkValue());
                    mpCompany.put("number", parentOrg.get("number"));
                    mpCompany.put("name", parentOrg.getString("name"));
                }
                return mpCompany;
            }
            
        }
        // Reached only when the org is absent from the type 15 default view.
        return mpCompany;
    }

    /**
     * Collects the distinct bank account ids referenced by the entry rows of fca_acctgroup
     * records; the empty filter array loads every group.
     */
    public static List<Long> getAllAcctGroupSonAcctIds(){
        Set<Long> set = new HashSet<>(8);
        DynamicObject[] acctGroups = BusinessDataServiceHelper.load("fca_acctgroup", "entrys.bankacct", new QFilter[]{});
        if(EmptyUtil.isEmpty(acctGroups)){
            // No groups gives an immutable empty list, while groups with no accounts give a new
            // mutable list.
            return Collections.emptyList();
        }
        for (DynamicObject o : acctGroups) {
            DynamicObjectCollection collection = o.getDynamicObjectCollection("entrys");
            collection.forEach(object->{
                DynamicObject acct = object.getDynamicObject("bankacct");
                // Entries without a bank account are skipped, and an account listed in two groups
                // appears once.
                if(acct == null || set.contains(acct.getLong("id"))){
                    return;
                }
                set.add(acct.getLong("id"));
            });
        }
        if(set.size() == 0){
            return new ArrayList<>(8);
        }
        // The order follows the HashSet and is not defined.
        return set.stream().collect(Collectors.toList());
    }
}
