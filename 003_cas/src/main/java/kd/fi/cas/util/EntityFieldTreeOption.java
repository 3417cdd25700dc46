/*
 * Abstract holder of settings that callers fill through setters: an entity type, a flag for
 * reading entry entities, a field type, a parent tree node, an expression type and an includeID
 * flag. create() returns a new EntityFieldTreeOptionImpl. Each setting stays null or false until
 * it is set.
 */
package kd.fi.cas.util;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.sdk.annotation.SdkDeprecated;

public abstract class EntityFieldTreeOption {

	private IDataEntityType entityType;
	private boolean readEntryEntity;
	private Class<?> fieldType;
	private TreeNode parentNode;
	private ExpressionType exprType;

	@SdkDeprecated
	public static EntityFieldTreeOption create() {
		return new EntityFieldTreeOptionImpl();
	}

	/**
	 * Off unless setIncludeID(true) is called.
	 */
	private boolean includeID = false;

	public EntityFieldTreeOption() {
		super();
	}

	public boolean isReadEntryEntity() {
		return readEntryEntity;
	}

	@SdkDeprecated
	public void setReadEntryEntity(boolean readEntryEntity) {
		this.readEntryEntity = readEntryEntity;
	}

	public Class<?> getFieldType() {
		return fieldType;
	}

	@SdkDeprecated
	public void setFieldType(Class<?> fieldType) {
		this.fieldType = fieldType;
	}

	public TreeNode getParentNode() {
		return parentNode;
	}

	/**
	 * 父节点
	 * 
	 * @param parentNode TreeNode
	 */
	public void setParentNode(TreeNode parentNode) {
		this.parentNode = parentNode;
	}

	public ExpressionType getExprType() {
		return exprType;
	}

	/**
	 * 过滤条件
	 * 
	 * @param exprType ExpressionType
	 */
	@SdkDeprecated
	public void setExprType(ExpressionType exprType) {
		this.exprType = exprType;
	}

	public IDataEntityType getEntityType() {
		return entityType;
	}

	@SdkDeprecated
	public void setEntityType(IDataEntityType entityType) {
		this.entityType = entityType;
	}

	public boolean isIncludeID() {
		return includeID;
	}

	public void setIncludeID(boolean includeID) {
		this.includeID = includeID;
	}
	
    
}
