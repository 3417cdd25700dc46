/*
 * Carries one voucher's link to the source bills it came from, plus, for agent payments, the bill
 * lines; the write-back services read it when matching journals. Equality and hash use only
 * voucherId. Two instances with the same voucher id therefore count as one in a set or as a map
 * key, even if their bill ids differ.
 */
package kd.fi.cas.business.journal.callback;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 凭证和单据的对应关系
 */
public class VoucherSourceBillInfo {
	/**
	 * 凭证id
	 */
	private Long voucherId;

	/**
	 * 单据类型
	 */
	private String sourceName;

	/**
	 * 单据id，付款单、收款单、代付凭证、转账单
	 */
	private Set<Long> sourceIds;

	/**
	 * 单据行id，代付凭证：代付凭证行id
	 * Map-key:代付凭证单据id，value:代付凭证单据行id
	 */
	private Map<Long, Set<Long>> sourceEntryIds;

	/**
	 * Leaves sourceName, sourceIds and sourceEntryIds null until the setters fill them; the
	 * services iterate the two id collections directly.
	 */
	public VoucherSourceBillInfo(Long voucherId) {
		this.voucherId = voucherId;
	}

	public VoucherSourceBillInfo(Long voucherId, String sourceName, Set<Long> sourceIds,
								 Map<Long, Set<Long>> sourceEntryIds) {
		this.voucherId = voucherId;
		this.sourceName = sourceName;
		this.sourceIds = sourceIds;
		this.sourceEntryIds = sourceEntryIds;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof VoucherSourceBillInfo)) return false;
		VoucherSourceBillInfo that = (VoucherSourceBillInfo) o;
		// voucherId must be non-null here, or equals throws NullPointerException.
		return voucherId.equals(that.voucherId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(voucherId);
	}

	public Long getVoucherId() {
		return voucherId;
	}

	public void setVoucherId(Long voucherId) {
		this.voucherId = voucherId;
	}

	public Set<Long> getSourceIds() {
		return sourceIds;
	}

	public void setSourceIds(Set<Long> sourceIds) {
		this.sourceIds = sourceIds;
	}

	public Map<Long, Set<Long>> getSourceEntryIds() {
		return sourceEntryIds;
	}

	public void setSourceEntryIds(Map<Long, Set<Long>> sourceEntryIds) {
		this.sourceEntryIds = sourceEntryIds;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
}
