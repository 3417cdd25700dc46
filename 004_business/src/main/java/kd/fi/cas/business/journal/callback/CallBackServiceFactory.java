/*
 * Hands out a write-back service for a source bill type name, behind a singleton held in a nested
 * class that the JVM initialises on the first getInstance call. Each call returns a new service
 * instance. An unknown name yields null, and a null name throws NullPointerException from the
 * string switch.
 */
package kd.fi.cas.business.journal.callback;

/**
 * 实例化日记账回写类
 */
public class CallBackServiceFactory {
	static class Single {
		private static final CallBackServiceFactory INSTANCE = new CallBackServiceFactory();
	}

	public static CallBackServiceFactory getInstance() {
		return CallBackServiceFactory.Single.INSTANCE;
	}

	public ICallBackService callBackBean(String sourceBill) {
		// 付款单:cas_paybill;收款单:cas_recbill;代付凭证:cas_agentpaybill;转账单:cas_exchangebill
		switch (sourceBill) {
			case "cas_paybill":
				return new CallBackPaymentServiceImpl();
			case "cas_agentpaybill":
				return new CallBackAgentServiceImpl();
			case "cas_exchangebill":
				return new CallBackExchangeServiceImpl();
			case "cas_recbill":
				return new CallBackReceiveServiceImpl();
		}
		// Reached for any name not listed above, so callers get null rather than an exception.
		return null;
	}

}
