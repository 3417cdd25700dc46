/*
 * Builds the left tree: a fixed "all" root with one child for each distinct country referenced by
 * `cas_pay_purpose_code` records, labelled from `bd_country`. getTreeData writes the country ids
 * and the serialized nodes into the page cache. Deleting nodes and restoring them during search
 * read those entries, so getTreeData must run first. Search keeps the last text, its matches and a
 * cursor in the cache under page-id keys, so pressing Enter again steps through the matches.
 * Clicking or focusing a node refreshes the bill list, which filters by the focused node.
 */
package kd.fi.cas.formplugin.basedata.paypurpose;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayPurposeTreeListView extends AbstractTreeListView implements TreeNodeClickListener {

	/**
	 * Set in initialize. getTreeModel passes it to the model, so initialize must run before the
	 * first getTreeModel call.
	 */
	private ListViewPluginProxy pluginProxy;

	/**
	 * Id of the "all" root. Country nodes use it as their parent id, and the list plugin compares
	 * against it to skip filtering.
	 */
	private final static String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B610";

	@Override
	public void initialize(IListView view, TreeView tv) {
		super.initialize(view, tv);
		pluginProxy = (ListViewPluginProxy) view.getService(FormViewPluginProxy.class);
		pluginProxy.setTreeListView(this);
	}

	@Override
	public void refresh() {
		super.refresh();
		this.refreshTreeView();
	}

	private TreeNode createRootNode() {
		TreeNode rootNode = new TreeNode();
		rootNode.setId(ROOT_ID);
		rootNode.setText(ResManager.loadKDString("全部", "PayPurposeTreeListView_0", "fi-cas-formplugin"));
		rootNode.setParentid("");
		rootNode.setIsOpened(true);
		// The root starts with an empty child list, not null, so children can be added later.
		rootNode.setChildren(new ArrayList<>(0));
		return rootNode;
	}

	@Override
	public void refreshTreeView() {

		//重新创建一个根节点
		TreeNode rootNode = this.createRootNode();

		String focusNodeId = treeview.getTreeState().getFocusNodeId();
		List<String> selectedNodeId = treeview.getTreeState().getSelectedNodeId();
		// With nothing focused or selected, as on first load, a new root is installed and focused.
		// Otherwise the existing root stays.
		if (!StringUtils.isNotBlank(focusNodeId) && selectedNodeId.isEmpty()) {
			treeModel.setRoot(rootNode);
			treeview.addNode(rootNode);
			treeview.focusNode(rootNode);
		}
		// The focus is captured before nodes are deleted so it can be restored afterwards.
		Map<String, Object> focusNodeMap = this.getTreeView().getTreeState().getFocusNode();
		//删除缓存中的全部国家节点
		deleteAllNodeFromTreeView();
		List<TreeNode> treeData = getTreeData();
		//添加新节点
		treeview.addNodes(treeData);
		// Search matches and the cursor refer to the old node set, so they are discarded.
		clearPageCache();
		// The old focus is restored only if its id is still among the new country nodes. For
		// example, a country whose last record was deleted, or the root itself, falls back to
		// focusing the root. The click call reloads the bill list.
		if (focusNodeMap != null && !EmptyUtil.isEmpty(treeData) && !treeData.stream().noneMatch(node -> StringUtils.equals(node.getId(), (String) focusNodeMap.get("id")))) {
			String parentId = (String) focusNodeMap.get("parentid");
			String id = (String) focusNodeMap.get("id");
			String text = (String) focusNodeMap.get("text");
			TreeNode focusNode = new TreeNode(parentId, id, text);
			this.getTreeView().focusNode(focusNode);
			this.getTreeView().treeNodeClick(focusNode.getParentid(),focusNode.getId());
		} else {
			focusToRootNode();
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// The list's current filter parameter is reapplied and the selection cleared before
		// reloading. The country condition is built in the list plugin's setFilter from the
		// focused node.
		BillList billList = (BillList) this.view.getControl("billlistap");
		FilterParameter fParameter = billList.getQueryFilterParameter();
		billList.setQueryFilterParameter(fParameter);
		billList.setClearSelection(true);

		billList.refresh();
	}


	public void refreshTreeNode(String nodeId) {
		// Looks the node up below the root to depth 20. An unknown id does nothing.
		TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId, 20);
		if (node == null) {
			return;
		}
		List<TreeNode> childNodes = node.getChildren();
		if (childNodes != null && childNodes.size() == 0) {
			node.setChildren(null);
		}
		this.getTreeView().updateNode(node);
		// An existing focus is kept, rebuilt from its id, parent id and text. Only when nothing is
		// focused does this node receive focus.
		Map<String, Object> focusNode = this.getTreeView().getTreeState().getFocusNode();
		if (focusNode == null) {
			this.getTreeView().focusNode(node);
		} else {
			String parentId = (String) focusNode.get("parentid");
			String id = (String) focusNode.get("id");
			String text = (String) focusNode.get("text");
			TreeNode node4Focus = new TreeNode(parentId, id, text);
			this.getTreeView().focusNode(node4Focus);

		}
	}

	@Override
	public ITreeModel getTreeModel() {
		// The model is created lazily and bound to the page cache and the plugin proxy.
		if (this.treeModel == null) {
			this.treeModel = new TreeListModel(this.view.getPageId(), this.view.getListModel().getDataEntityType());
			IPageCache pageCache = this.view.getService(IPageCache.class);
			((TreeListModel) this.treeModel).setCache(pageCache);
			((TreeListModel) this.treeModel).setPluginProxy(this.pluginProxy);
		}

		return this.treeModel;
	}

	public List<TreeNode> getTreeData() {
		// 获取左树的节点数据
		List<TreeNode> nodes = new ArrayList<>(10);
		List<String> countryIdList = new ArrayList<>(10);
		// Reads every record with no condition. The groupBy keeps one row per country. For
		// example, records with countries 1, 1 and 2 give ids {1, 2}.
		DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_queryCountry", "cas_pay_purpose_code", "country.id", new QFilter[]{}, "country.id asc");
		DataSet countryDataSet = queryDataSet.groupBy(new String[]{"country.id"}).finish();
		if (countryDataSet != null) {
			Set<Long> countryIdSet = new HashSet<>(16);
			for (Row r : countryDataSet) {
				countryIdSet.add(r.getLong("country.id"));
			}
			countryDataSet.close();
			// With no countries, the second query is skipped and both cache entries hold empty
			// arrays.
			if (EmptyUtil.isNoEmpty(countryIdSet)) {
				DynamicObjectCollection countryList = QueryServiceHelper.query("bd_country", "id,name", new QFilter[]{new QFilter("id", "in", countryIdSet)});
				for (DynamicObject c : countryList) {
					TreeNode node = new TreeNode();
					// The id is stored as decimal text, which the list plugin's setFilter parses
					// back with Long.valueOf.
					String countryId = c.getLong("id") + "";
					node.setId(countryId);
					node.setText(c.getString("name"));
					node.setParentid(ROOT_ID);
					nodes.add(node);
					countryIdList.add(countryId);
				}
			}
		}
		queryDataSet.close();

		IPageCache pageCache = this.view.getService(IPageCache.class);
		pageCache.put("countryTreeData", JSON.toJSONString(countryIdList));
		pageCache.put("allCountryTreeData", JSON.toJSONString(nodes));
		return nodes;
	}

	/**
	 * Empty text restores every cached country and focuses the root. Otherwise no match leaves
	 * only the root, and any matches are shown and stepped through.
	 */
	void search(SearchEnterEvent evt) {
		// 当前搜索框输入的文本
		String currSearchText = evt.getText();
		// 搜索框输入为空, 显示全部节点
		if (StringUtils.isEmpty(currSearchText)) {
			deleteAllNodeFromTreeView();
			treeview.addNodes(getAllCountryTreeNodes());
			this.clearPageCache();
			this.focusToRootNode();
		} else {
			List<TreeNode> treeNodes = searchNodes(currSearchText);
			if (CollectionUtils.isEmpty(treeNodes)) {
				deleteAllNodeFromTreeView();
			} else {
				this.focusSearchNode(treeNodes);
			}
		}
	}

	private void deleteAllNodeFromTreeView() {
		IPageCache pageCache = this.view.getService(IPageCache.class);
		List<String> nodeIds = JSON.parseArray(pageCache.get("countryTreeData"), String.class);
		this.treeview.deleteNodes(nodeIds);
	}

	private List<TreeNode> getAllCountryTreeNodes() {
		IPageCache pageCache = this.view.getService(IPageCache.class);
		String allCountryTreeData = pageCache.get("allCountryTreeData");
		return JSON.parseArray(allCountryTreeData, TreeNode.class);
	}

	/**
	 * 搜索节点
	 *
	 * @param currSearchText 当前搜索框的文本
	 * @return 匹配的节点
	 */
	private List<TreeNode> searchNodes(String currSearchText) {
		String pageId = this.view.getPageId();
		IPageCache pageCache = this.view.getService(IPageCache.class);
		String matchNodesCacheKey = String.format("%s_matchNodes", pageId);
		String lastSearchTextCacheKey = String.format("%s_oldSearchText", pageId);
		String lastSearchText = pageCache.get(lastSearchTextCacheKey);

		// 上次搜索文本与当前搜索文本一致，取上次缓存的搜索结果
		if (!StringUtils.isBlank(lastSearchText) && lastSearchText.equals(currSearchText)) {
			return JSON.parseArray(pageCache.get(matchNodesCacheKey), TreeNode.class);
		}

		// 上次搜索文本与当前搜索文本不一致，重新搜索处理
		TreeNode rootNode = this.getTreeModel().getRoot();
		// The root's children are rebuilt from the cached countries so the text match covers them
		// all, searching to depth 16.
		rootNode.setChildren(new ArrayList<>(0));
		rootNode.addChildren(getAllCountryTreeNodes());
		List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), currSearchText, 16);
		pageCache.put(matchNodesCacheKey, JSON.toJSONString(treeNodes));
		pageCache.put(lastSearchTextCacheKey, currSearchText);
		// Removing the cursor makes a new search start at its first match.
		pageCache.remove(String.format("%s_searchIndex", pageId));
		return treeNodes;
	}

	private void clearPageCache() {
		String pageId = this.view.getPageId();
		IPageCache pageCache = this.view.getService(IPageCache.class);
		String searchIndexCacheKey = String.format("%s_searchIndex", pageId);
		pageCache.remove(searchIndexCacheKey);
		String matchNodesCacheKey = String.format("%s_matchNodes", pageId);
		pageCache.remove(matchNodesCacheKey);
		String lastSearchTextCacheKey = String.format("%s_oldSearchText", pageId);
		pageCache.remove(lastSearchTextCacheKey);
	}

	private void focusToRootNode() {
		TreeNode root = this.getTreeModel().getRoot();
		TreeView treeView = this.getTreeView();
		treeView.focusNode(root);
		treeView.treeNodeClick(root.getParentid(),root.getId());
	}

	/**
	 * 定位搜索的节点，如果有多个搜索节点，按顺序每次定位一个<br>
	 *
	 * @param treeNodes 所有匹配的节点
	 */
	private void focusSearchNode(List<TreeNode> treeNodes) {
		IPageCache pageCache = this.view.getService(IPageCache.class);

		// 先删除树
		this.deleteAllNodeFromTreeView();
		// 再加载树
		treeview.addNodes(treeNodes);

		String searchIndexCacheKey = String.format("%s_searchIndex", this.view.getPageId());
		String lastIndex = pageCache.get(searchIndexCacheKey);
		// The cursor holds the index of the next match to focus. With 3 matches, Enter focuses
		// matches 0, 1 and 2, storing 1, 2 and 3. A fourth press finds 3 > 2 and only clears the
		// cursor, so the fifth press starts again at 0.
		int index = StringUtils.isNotEmpty(lastIndex) ? Integer.parseInt(lastIndex) : 0;
		if (treeNodes.size() - 1 < index) {
			// 如果到达末尾，重置
			pageCache.remove(searchIndexCacheKey);
		} else {
			TreeView treeView = this.getTreeView();
			TreeNode focusNode = treeNodes.get(index);
			String parentId = focusNode.getParentid();
			// The parent is expanded before focusing, and the click reloads the bill list for that
			// country.
			treeView.showNode(parentId);
			treeView.focusNode(focusNode);
			treeView.treeNodeClick(parentId, focusNode.getId());
			pageCache.put(searchIndexCacheKey, String.valueOf(++index));
		}
	}

}
