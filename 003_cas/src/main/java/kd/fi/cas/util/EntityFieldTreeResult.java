/*
 * Carries a list of TreeNode objects and a set of name strings, both starting empty. The getters
 * return the held collections themselves, so callers can add to them directly, while the setters
 * replace them outright.
 */
package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.sdk.annotation.SdkDeprecated;

public class EntityFieldTreeResult {

	private List<TreeNode> nodes = new ArrayList<>();
	private Set<String> nonFields = new HashSet<>();

	@SdkDeprecated
	public List<TreeNode> getNodes() {
		return nodes;
	}

	public void setNodes(List<TreeNode> nodes) {
		this.nodes = nodes;
	}

	@SdkDeprecated
	public Set<String> getNonFields() {
		return nonFields;
	}

	public void setNonFields(Set<String> nonFields) {
		this.nonFields = nonFields;
	}
}
