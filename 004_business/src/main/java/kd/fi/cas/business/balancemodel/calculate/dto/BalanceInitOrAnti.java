/*
 * Holds a list of BalanceInitOrAntiInit records, each carrying org, bank and cash account,
 * currency, period, amounts and a creation date, and sorts them by that date. Records are appended
 * through addBalanceInitOrAnti and read back through the live list the getter returns, so the sort
 * changes the order every holder of that list sees.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BalanceInitOrAnti {
	private static final Log logger = LogFactory.getLog(BalanceInitOrAnti.class);
	List<BalanceInitOrAntiInit> balanceInitOrAntiInitList = new ArrayList<BalanceInitOrAntiInit>(32);

	public void addBalanceInitOrAnti(BalanceInitOrAntiInit balanceInitOrAntiInit){
		balanceInitOrAntiInitList.add(balanceInitOrAntiInit);
	}

	public List<BalanceInitOrAntiInit> getBalanceInitOrAntiInitList() {
		return balanceInitOrAntiInitList;
	}

	/**
	 * Sorts in place by createDate, earliest first. The sort is stable, so records with the same
	 * time keep their insertion order. A record with no createDate makes the comparator throw,
	 * which is logged and counted as equal.
	 */
	public void orderBalanceInitOrAntiDESC(){
		if(balanceInitOrAntiInitList.size()==0){
			return;
		}

		Collections.sort(balanceInitOrAntiInitList, new Comparator<BalanceInitOrAntiInit>() {
			@Override
			public int compare(BalanceInitOrAntiInit b1, BalanceInitOrAntiInit b2) {
				try{
					if (b1.getCreateDate().getTime() < b2.getCreateDate().getTime()) {
						return -1;
					} else if (b1.getCreateDate().getTime() <= b2.getCreateDate().getTime()) {
						return 0;
					} else {
						return 1;
					}
				}catch (Exception e){
					logger.error("error:", e);
				}
				return 0;
			}
		});
	}

	/**
	 * Value holder for one record whose identity for equals and hashCode is its creation time
	 * alone.
	 */
	public static class BalanceInitOrAntiInit{
		private Long id;

		private DynamicObject org;

		private DynamicObject bankAcct;

		private DynamicObject cashAcct;

		private DynamicObject currency;

		private BigDecimal amount;

		private boolean isDo;

		private String balanceType;

		private DynamicObject period;

		private String formType;

		private Date createDate;

		private BigDecimal yearDebit;

		private BigDecimal yearCredit;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public DynamicObject getOrg() {
			return org;
		}

		public void setOrg(DynamicObject org) {
			this.org = org;
		}

		public DynamicObject getBankAcct() {
			return bankAcct;
		}

		public void setBankAcct(DynamicObject bankAcct) {
			this.bankAcct = bankAcct;
		}

		public DynamicObject getCashAcct() {
			return cashAcct;
		}

		public void setCashAcct(DynamicObject cashAcct) {
			this.cashAcct = cashAcct;
		}

		public DynamicObject getCurrency() {
			return currency;
		}

		public void setCurrency(DynamicObject currency) {
			this.currency = currency;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}

		public boolean isDo() {
			return isDo;
		}

		public void setDo(boolean aDo) {
			isDo = aDo;
		}

		public String getBalanceType() {
			return balanceType;
		}

		public void setBalanceType(String balanceType) {
			this.balanceType = balanceType;
		}

		public DynamicObject getPeriod() {
			return period;
		}

		public void setPeriod(DynamicObject period) {
			this.period = period;
		}

		public String getFormType() {
			return formType;
		}

		public void setFormType(String formType) {
			this.formType = formType;
		}

		public Date getCreateDate() {
			return createDate;
		}

		public void setCreateDate(Date createDate) {
			this.createDate = createDate;
		}

		public BigDecimal getYearDebit() {
			return yearDebit;
		}

		public void setYearDebit(BigDecimal yearDebit) {
			this.yearDebit = yearDebit;
		}

		public BigDecimal getYearCredit() {
			return yearCredit;
		}

		public void setYearCredit(BigDecimal yearCredit) {
			this.yearCredit = yearCredit;
		}

		/**
		 * Two records are equal when their createDate times match, whatever their id, amounts or
		 * accounts. List.indexOf, contains or a HashSet therefore treat records created in the
		 * same millisecond as one. Both records need a createDate for the comparison to run.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (!(o instanceof BalanceInitOrAntiInit)) {
				return false;
			}

			BalanceInitOrAntiInit that = (BalanceInitOrAntiInit) o;

			return this.createDate.getTime() == that.createDate.getTime();
		}

		/**
		 * Hashing the Date alone agrees with equals, since Date hashes from its millisecond time.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(createDate);
		}
	}
}
