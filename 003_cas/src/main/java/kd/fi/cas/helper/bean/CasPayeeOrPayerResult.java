/*
 * Result holder pairing an id and a data map with a set of address ids, all fixed at construction.
 * It also carries a mutable set of payee bank ids that starts empty rather than null.
 */
package kd.fi.cas.helper.bean;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 收款单位或付款单位的结果实体
 */
public class CasPayeeOrPayerResult {
	/** 收款单位或者付款单位id */
	private Object id;
	/** 收款单位或者付款单位相关信息 */
	private Map<String, Object> data;
	/**
	 * 相应的地址id
	 */
	private Set<Object> addressIds;

	/**
	 * Starts as an empty HashSet so callers can add to it without a null check; the getter returns
	 * this live set rather than a copy, and setPayeeBankIds replaces the whole set.
	 */
	private Set<Object> payeeBankIds = new HashSet<>(16);

	public CasPayeeOrPayerResult(Object id, Map<String, Object> data, Set<Object> addressIds) {
		this.id = id;
		this.data = data;
		this.addressIds = addressIds;
	}

	public Object getId() {
		return id;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public Set<Object> getAddressIds() {
		return addressIds;
	}

	public Set<Object> getPayeeBankIds() {
		return payeeBankIds;
	}

	public void setPayeeBankIds(Set<Object> payeeBankIds) {
		this.payeeBankIds = payeeBankIds;
	}

}
