/*
 * Mutable holder of three input values: a payee kept as an untyped Object, a payee type string and
 * a bill name. It is filled either by the three-argument constructor or by the empty constructor
 * followed by setters, and nothing is checked, so any field may stay null.
 */
package kd.fi.cas.helper.bean;

/**
 * 入参
 */
public class CasPayeeOrPayerParam {
	private Object payee;
	private String payeeType;
	private String billName;

	public CasPayeeOrPayerParam() {
	}

	public CasPayeeOrPayerParam(Object payee, String payeeType, String billName) {
		this.payee = payee;
		this.payeeType = payeeType;
		this.billName = billName;
	}

	public Object getPayee() {
		return payee;
	}

	public void setPayee(Object payee) {
		this.payee = payee;
	}

	public String getPayeeType() {
		return payeeType;
	}

	public void setPayeeType(String payeeType) {
		this.payeeType = payeeType;
	}

	public String getBillName() {
		return billName;
	}

	public void setBillName(String billName) {
		this.billName = billName;
	}

}
