/*
 * Writes journal book dates back onto payment bills by bill id. It reuses the shared base logic
 * and supplies only the statement; both overrides simply delegate to the base class.
 */
package kd.fi.cas.business.journal.callback;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CallBackPaymentServiceImpl extends AbstractCallBackReceiveService {
	private static final String SQL = "UPDATE t_cas_paymentbill SET fbookdate = ? where fid = ?";

	@Override
	public void updateBookDate(List<DynamicObject> journalList) {
		super.updateBookDate(journalList);
	}

	@Override
	public void updateBookDate(List<DynamicObject> journalList,
			List<VoucherSourceBillInfo> voucherSourceBillInfoList) {
		super.updateBookDate(journalList, voucherSourceBillInfoList);
	}

	@Override
	String sql() {
		return SQL;
	}
}
