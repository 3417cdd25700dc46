/*
 * Writes journal book dates back onto one source bill table in batched SQL. Each subclass supplies
 * its statement through sql(). One path takes each journal's own sourcebillid as the bill id. The
 * other goes through voucher-to-bill relations and stamps every bill id of a matched voucher with
 * that journal's date.
 */
package kd.fi.cas.business.journal.callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.fi.cas.consts.DBRouteConst;

public abstract class AbstractCallBackReceiveService implements ICallBackService {
	/**
	 * Both methods bind each row as {bookDate, id}, so the returned statement needs exactly two
	 * placeholders in that order.
	 */
	abstract String sql();

	@Override
	public void updateBookDate(List<DynamicObject> journalList) {
		if (journalList.isEmpty()) {
			return;
		}

		List<Object[]> batchParam = new ArrayList<>(10);
		try {
			for (DynamicObject journal : journalList) {
				Long sourceBillId = journal.getLong("sourcebillid");
				Date bookDate = journal.getDate("bookdate");
				batchParam.add(new Object[] { bookDate, sourceBillId });
			}

			if (!batchParam.isEmpty()) {
				DB.executeBatch(DBRouteConst.cas, sql(), batchParam);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void updateBookDate(List<DynamicObject> journalList,
			List<VoucherSourceBillInfo> voucherSourceBillInfoList) {
		if (journalList.isEmpty() || voucherSourceBillInfoList == null || voucherSourceBillInfoList.isEmpty()) {
			return;
		}
		// Journals are keyed by sourcebillid and looked up by each relation's voucher id; when two
		// journals share a key, the first one in the list wins.
		Map<Long, DynamicObject> journalMap = journalList.stream()
				.collect(Collectors.toMap(o -> o.getLong("sourcebillid"), o -> o, (o1, o2) -> o1));
		try {
			List<Object[]> batchParam = new ArrayList<>(10);
			for (VoucherSourceBillInfo vsbi : voucherSourceBillInfoList) {
				Long voucherId = vsbi.getVoucherId();
				DynamicObject journal = journalMap.get(voucherId);
				if (journal == null) {
					continue;
				}
				Date bookDate = journal.getDate("bookdate");
				Set<Long> casBillIds = vsbi.getSourceIds();
				// A matched voucher with three source ids adds three rows, all carrying the same
				// journal date.
				for (Long id : casBillIds) {
					batchParam.add(new Object[] { bookDate, id });
				}
			}

			if (!batchParam.isEmpty()) {
				DB.executeBatch(DBRouteConst.cas, sql(), batchParam);
			}
		} catch (Exception e) {
			throw e;
		}
	}
}
