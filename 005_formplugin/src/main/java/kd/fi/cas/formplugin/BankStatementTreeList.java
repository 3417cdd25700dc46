/*
 * Tree-list plugin for bank statements. The left tree shows organization nodes under the root,
 * each with leaf nodes per bank account and currency, and clicking a node filters the statement
 * list. The common filter panel's organization, bank account and currency values are kept in the
 * page cache as comma-joined strings, and getChildNodes reads them to rebuild the tree on each
 * node refresh. treeNodeClick caches the clicked node ids plus a serialized filter marker;
 * buildTreeListFilter consumes that marker once to add an organization filter or an
 * account-and-currency filter. Changing the show type, searching, refreshing or saving resets the
 * current node to the root and refreshes the view.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 树列表插件实现类
 */


public class BankStatementTreeList extends StandardTreeListPlugin {
    /**
     * Depth limit passed to getTreeNode when searching for a node from the root.
     */
    public final static int MAX_LEVEL = 99;
    //过滤类型：银行对账单树中包含过滤条件（组织、银行账号、币种）
    private static final String FILTER_ORGID = "org.id";
    private static final String FILTER_BANKACCTID = "accountbank.id";
    private static final String FILTER_CURRENCYID = "currency.id";
    /**
     * Page-cache key for the serialized filter of the last clicked node; buildTreeListFilter
     * removes it after reading.
     */
    private static final String TREEFILTER = "treeFilter";
    private static final Log logger = LogFactory.getLog(BankStatementTreeList.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // 当“显示方式”修改时，需要重新设置树节点名称，同时更新缓存
        if ("showtype".equalsIgnoreCase(propertyName)) {
            String showType = (String) this.getModel().getValue("showtype");
            // Cached for getChildNodes to choose leaf text: "1" shows the account name, any other
            // value shows the account number.
            this.getPageCache().put("showType", showType);
            // Moving back to the root before the refresh makes refreshNode rebuild the whole tree
            // with the new labels.
            this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
            this.getTreeListView().refresh();
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter == null) {
            return;
        }
        // Expects FieldName to hold at least one entry. Null or blank values are dropped and each
        // kept value gets a trailing comma, so ["1", "", "2"] becomes "1,2,".
        String fieldName = currentCommonFilter.get("FieldName").get(0).toString();//取得过滤条件中的字段名
        List<Object> value = currentCommonFilter.get("Value");//取得过滤条件中的值
        StringBuilder valueStr = new StringBuilder();
        for (Object obj : value) {
            if (null != obj && !"".equals(obj.toString())) {
                valueStr.append(obj).append(',');
            }
        }
        // Organization values are stored under org.id% rather than org.id. Comparing the new
        // string with the one stored before sets isorgchange, which getChildNodes uses to drop the
        // cached bank account filter.
        if (fieldName.equals(FILTER_ORGID)) {
            fieldName += "%";
            if (!valueStr.toString().equals(this.getPageCache().get(fieldName))) {
                this.getPageCache().put("isorgchange", "true");
            } else {
                this.getPageCache().put("isorgchange", "false");
            }
        }
        // Other fields such as accountbank.id and currency.id are stored under their own field
        // name, which is the key getChildNodes reads them by.
        this.getPageCache().put(fieldName, valueStr.toString());
        this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
        this.getTreeListView().refresh();
    }

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        this.getView().setVisible(false, new String[]{"flexpanelap11", "flexpanel_treebtn"});
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // The full organization/account tree built from the cached filters is returned, whichever
        // node is being refreshed.
        e.setChildNodes(getChildNodes());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After refresh or save the tree is rebuilt from the root, so new or changed accounts
        // appear.
        if (operateKey.equals("refresh") || operateKey.equals("save")) {
            getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
            getTreeListView().refresh();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        String pNodeId = (String) e.getParentNodeId();
        // A click event with no parent id leaves the cached node ids and filter marker untouched.
        if (StringUtils.isEmpty(pNodeId)) {
            return;
        }
        String currNodeId = (String) e.getNodeId();
        String rootNodeId = getTreeModel().getRoot().getId();
        QFilter treeFilter;
        // Children of the root are organization nodes whose id is the organization id; deeper
        // nodes are leaves with ids of the form accountId,currencyId.
        if (rootNodeId.equals(pNodeId)) {
            treeFilter = this.getOrgFilter(currNodeId);
        } else {
            treeFilter = this.getBankFilter(currNodeId);
        }
        // 缓存树节点数据
        this.getPageCache().put("pNodeId", pNodeId);
        this.getPageCache().put("currNodeId", currNodeId);
        this.getPageCache().put("rootNodeId", rootNodeId);
        // getBankFilter returns null for ids that do not split into exactly two comma-separated
        // parts. In that case no marker is cached, and the next list build adds no tree filter.
        if (treeFilter != null) {
            treeFilter.toSerializedString();
            this.getPageCache().put(TREEFILTER, treeFilter.toSerializedString());
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        String treeFilterStr = this.getPageCache().get(TREEFILTER);
        // The marker is removed on read, so the tree filter applies only to the list load that
        // follows a node click; later loads find no marker and return early.
        this.getPageCache().remove(TREEFILTER);
        String pNodeId = this.getPageCache().get("pNodeId");
        String currNodeId = this.getPageCache().get("currNodeId");
        String rootNodeId = this.getPageCache().get("rootNodeId");
        QFilter treeFilter = null;
        if (CasHelper.isEmpty(treeFilterStr)) {
            return;
        }
        // The filter is rebuilt from the cached node ids rather than deserialized from the marker,
        // which only signals that a click happened.
        if (rootNodeId != null && rootNodeId.equals(pNodeId)) {
            treeFilter = getOrgFilter(currNodeId);
        } else if (CasHelper.isNotEmpty(currNodeId)) {
            treeFilter = getBankFilter(currNodeId);
        }
        if (null != treeFilter) {
            e.addQFilter(treeFilter);
        }
    }

    //获取树节点和子节点（三级）
    public List<TreeNode> getChildNodes() {
        // 获取基础参数
        List<Object> filterOrgIds = getControlFilters().getFilter(FILTER_ORGID);//获取过滤器的组织id
        // Builds two levels: organization nodes parented to the root, each holding leaf children
        // per account and currency. Only the organization nodes go into the returned list; the
        // leaves hang off them.
        TreeNode currNode = this.getTreeModel().getRoot();
        List<TreeNode> nodes = new ArrayList<>();
        // 组织、币种过滤条公共参数
        IPageCache pageCache = getPageCache();
        String orgIdStr = pageCache.get("org.id%");
        String isOrgChange = pageCache.get("isorgchange");
        List<Object> cacheOrg = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(orgIdStr)) {
            Object[] orgs = orgIdStr.split(",");
            cacheOrg = Arrays.asList(orgs);
        }
        String bankacctIdStr = "";
        // The cached bank account filter is discarded when the last search changed the
        // organization or when the control's organization values differ from the cached ones. The
        // account selection then starts empty.
        if ((StringUtils.isNotEmpty(isOrgChange) && isOrgChange.equals("true"))
                || (!CollectionUtils.isEmpty(cacheOrg) && !filterOrgIds.equals(cacheOrg))) {
            bankacctIdStr = "";
            pageCache.put(FILTER_BANKACCTID, "");
        } else {
            bankacctIdStr = pageCache.get(FILTER_BANKACCTID);
        }
        // The change flag is cleared so it affects only the first rebuild after a search.
        getPageCache().put("isorgchange", "");
        String currencyIdStr = pageCache.get("currency.id");
        Set<Long> currencyIdSet = null;
        if (EmptyUtil.isNoEmpty(currencyIdStr)) {
            // Currency ids become a set used to skip leaves of other currencies. Without a
            // currency filter the set stays null and every currency is shown.
            currencyIdSet = Arrays.stream(currencyIdStr.split(","))
                    .map(Long::valueOf)
                    .collect(Collectors.toSet());
        }
        // 查询出来所有的银行账户
        List<QFilter> qfilters = new ArrayList<>();
        // The app id from the show parameter is resolved through app metadata; when it is absent,
        // the cas app is used.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        List<Long> authOrgIds;
        // Organizations chosen in the filter control take precedence. Otherwise the user's
        // authorized bank organizations for cas_bankstatement are used.
        if (!CollectionUtils.isEmpty(filterOrgIds) && EmptyUtil.isNoEmpty(filterOrgIds.get(0))) {
            authOrgIds = filterOrgIds.stream()
                    .filter(i -> StringUtils.isNotEmpty(String.valueOf(i)))
                    .map(i -> Long.valueOf(String.valueOf(i)))
                    .collect(Collectors.toList());
        } else {
            //根据用户权限的组织过滤
            authOrgIds = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, "cas_bankstatement", "47150e89000000ac");
        }
        List<Long> orgIdList = null;
        if (!StringUtils.isEmpty(orgIdStr)) {
            orgIdList = Arrays.stream(orgIdStr.split(","))
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
            // Intersected with the cached organization filter; for example, authorized [1, 2, 3]
            // and cached "2,4" give [2].
            authOrgIds = authOrgIds.stream().filter(orgIdList::contains).collect(Collectors.toList());
        }
        // Accounts are limited to those usable by the remaining organizations, then to the cached
        // account ids if any, then to non-virtual accounts.
        qfilters.add(AccountBankHelper.getUseAuthAccountBankFilterByOrg(authOrgIds));
        if (!StringUtils.isEmpty(bankacctIdStr)) {
            List<Long> bankacctIdList = Arrays.stream(bankacctIdStr.split(","))
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
            qfilters.add(new QFilter("id", QCP.in, bankacctIdList));
        }
        qfilters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        DynamicObject[] bankAccts = BusinessDataServiceHelper
                .load("bd_accountbanks",
                        "id,bankaccountnumber,company,name,currency", qfilters.toArray(new QFilter[]{}));
        Map<String, TreeNode> nodeMap = new HashMap<>();
        Set<String> childNodeSet = new HashSet<>();
        Set<Long> allOrgIdSet = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(orgIdList)) {
            // Removing and re-adding the cached organizations puts every one of them into the
            // list, including those outside the authorized set. Continuing the example, [2] with
            // cached "2,4" becomes [2, 4].
            authOrgIds.removeAll(orgIdList);
            authOrgIds.addAll(orgIdList);
        }
        allOrgIdSet.addAll(authOrgIds);
        // Only enabled organizations are loaded for naming nodes. A missing entry falls back to
        // the account's company name.
        QFilter orgFilter = new QFilter("id", QCP.in, allOrgIdSet);
        orgFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        Map<Object, DynamicObject> idAndOrgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name", new QFilter[]{orgFilter});
        Map<Long, Set<Long>> useAuthOrgMap = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(bankAccts)) {
            // Maps each account id to the organizations allowed to use it. This map is consulted
            // for accounts whose owning company is outside the selected organizations.
            useAuthOrgMap = AccountBankHelper.getUseAuthorityOrgByAccIds(Arrays.stream(bankAccts).map(data -> data.getLong("id")).toArray());
        }
        String showType = getPageCache().get("showType");
        for (DynamicObject data : bankAccts) {
            Set<Long> tempOrgIdSet = new HashSet<>(allOrgIdSet);
            DynamicObject org = data.getDynamicObject("company");
            if (EmptyUtil.isEmpty(org)) {
                continue;
            }
            String accountOrgId = org.getPkValue().toString();
            long longOrgId = Long.parseLong(accountOrgId);
            Set<String> loopOrgSet = new HashSet<>(16);
            // An account whose company is in the selected set appears under that company only.
            // Otherwise it appears under each selected organization allowed to use it, and under
            // none if no usage organizations are recorded for it.
            if (EmptyUtil.isEmpty(allOrgIdSet) || !allOrgIdSet.contains(longOrgId)) {
                Set<Long> useAuthOrgIdSet = useAuthOrgMap.get(data.getLong("id"));
                if (EmptyUtil.isNoEmpty(useAuthOrgIdSet)) {
                    tempOrgIdSet.retainAll(useAuthOrgIdSet);
                    loopOrgSet = tempOrgIdSet.stream().map(Object::toString).collect(Collectors.toSet());
                }
            } else {
                loopOrgSet.add(accountOrgId);
            }
            for (String orgId : loopOrgSet) {
                DynamicObject useAuthOrg = idAndOrgMap.get(Long.parseLong(orgId));
                // One organization node per id, created for the first account that needs it.
                if (nodeMap.get(orgId) == null) {
                    TreeNode node = new TreeNode();
                    node.setText(EmptyUtil.isNoEmpty(useAuthOrg) ? useAuthOrg.getString("name") : org.getString("name"));
                    node.setId(orgId);
                    node.setParentid(currNode.getId());
                    nodes.add(node);
                    nodeMap.put(orgId, node);
                }
                String pkValue = data.getString("id");
                DynamicObjectCollection currencys = data.getDynamicObjectCollection("currency");
                for (DynamicObject obj : currencys) {
                    DynamicObject currency = obj.getDynamicObject("fbasedataid");
                    if (null == currency) {
                        continue;
                    }
                    String currencyId = currency.getString("id");
                    String currencyName = currency.getString("name");
                    // Leaves are skipped for currencies outside the currency filter and for
                    // repeats of the same organization, account and currency, tracked by a
                    // concatenated key.
                    if ((null != currencyIdSet && null != currencyId && !currencyIdSet.contains(Long.parseLong(currencyId)))
                            || childNodeSet.contains(orgId + pkValue + currencyId)) {
                        continue;
                    }
                    TreeNode node = new TreeNode();
                    // 根据显示方式设置节点名称
                    if ("1".equalsIgnoreCase(showType)) {
                        node.setText(data.getString("name") + ' ' + currencyName);
                    } else {
                        node.setText(data.getString("bankaccountnumber") + ' ' + currencyName);
                    }
                    // The leaf id accountId,currencyId is what getBankFilter later splits into its
                    // two parts.
                    node.setId(pkValue + "," + currencyId);
                    node.setParentid(orgId);
                    node.setLeaf(true);
                    nodeMap.get(orgId).addChild(node);
                    childNodeSet.add(orgId + pkValue + currencyId);
                }
            }
        }
        return nodes;
    }

    // 根据当前节点ID获取对应的TreeNode对象
    protected TreeNode getNodeById(Object nodeId) {
        TreeNode root = getTreeModel().getRoot();
        // Searches from the root down to MAX_LEVEL levels for the node with this id.
        return root.getTreeNode((String) nodeId, MAX_LEVEL);
    }

    private QFilter getOrgFilter(String nodeId) {
        // Organization node ids are plain numeric organization ids, so Long.valueOf would throw
        // for any other id.
        return new QFilter("org", QCP.equals, Long.valueOf(nodeId));
    }

    private QFilter getBankFilter(String nodeId) {
        // Example: "100,7" yields accountbank = 100 and currency = 7. Ids without a comma, or with
        // more than two parts, give null.
        if (CasHelper.isEmpty(nodeId) || !nodeId.contains(",")) {
            return null;
        }
        String[] values = nodeId.split(",");
        if (values.length != 2) {
            return null;
        }
        return new QFilter("accountbank", QCP.equals, Long.valueOf(values[0])).and(new QFilter("currency", QCP.equals, Long.valueOf(values[1])));
    }
}
