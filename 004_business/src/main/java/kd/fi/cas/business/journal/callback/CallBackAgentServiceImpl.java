/*
 * Writes journal book dates back onto agent-payment bills and their lines with three statements:
 * bill header by bill id, single lines by line id, and all lines of a bill by bill id. The
 * one-argument path first folds journals per bill in dealInfo, then updateData turns that fold
 * into up to three batches. The relation path instead stamps every listed bill id and line id with
 * the matched journal's date.
 */
package kd.fi.cas.business.journal.callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.fi.cas.consts.DBRouteConst;

/**
 * 代付凭证
 */
public class CallBackAgentServiceImpl extends AbstractCallBackReceiveService {
	private static final String SQL = "UPDATE t_cas_agentpaybill SET fbookdate = ? where fid = ?";

	private static final String SQL_ENTRY = "UPDATE t_cas_agentpaybillentry_e SET febookdate = ? where fentryid = ?";

	/**
	 * Used for a bill whose journals carried no line id, so every line of that bill gets the
	 * bill's date.
	 */
	private static final String SQL_ALL_ENTRY = "UPDATE t_cas_agentpaybillentry_e SET febookdate = ? where fid = ?";

	@Override
	public void updateBookDate(List<DynamicObject> journalList) {
		if (journalList.isEmpty()) {
			return;
		}

		try {
			Map<Long, BillBookDate> billBookDateMap = dealInfo(journalList);

			updateData(billBookDateMap);
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void updateBookDate(List<DynamicObject> journalList, List<VoucherSourceBillInfo> voucherSourceBillInfoList) {
		if (journalList == null || journalList.isEmpty() || voucherSourceBillInfoList == null || voucherSourceBillInfoList.isEmpty()) {
			return ;
		}

		// Keyed by sourcebillid and matched by each relation's voucher id; on a duplicate key the
		// first journal wins.
		Map<Long, DynamicObject> journalMap = journalList.stream()
				.collect(Collectors.toMap(o -> o.getLong("sourcebillid"), o -> o, (o1, o2) -> o1));

		List<Object[]> batchParam = new ArrayList<>(10), batchParamEntry = new ArrayList<>(10);
		for (VoucherSourceBillInfo vsbi : voucherSourceBillInfoList) {
			Long voucherId = vsbi.getVoucherId();
			DynamicObject journal = journalMap.get(voucherId);
			if (journal == null) {
				continue;
			}
			Date bookDate = journal.getDate("bookdate");
			Set<Long> sourceIds = vsbi.getSourceIds();
			Map<Long, Set<Long>> sourceEntryIds = vsbi.getSourceEntryIds();

			for (Long sourceId : sourceIds) {
				batchParam.add(new Object[] { bookDate, sourceId });
			}
			// Only the line-id sets are read and the map's bill-id keys go unused, so this path
			// never makes a whole-bill line update.
			for (Map.Entry<Long, Set<Long>> sourceEntryId : sourceEntryIds.entrySet()) {
				for (Long id : sourceEntryId.getValue()) {
					batchParamEntry.add(new Object[] { bookDate, id });
				}
			}
		}
		if (!batchParam.isEmpty()) {
			DB.executeBatch(DBRouteConst.cas, SQL, batchParam);
		}
		if (!batchParamEntry.isEmpty()) {
			DB.executeBatch(DBRouteConst.cas, SQL_ENTRY, batchParamEntry);
		}
	}

	@Override
	String sql() {
		return SQL;
	}

	private Map<Long, BillBookDate> dealInfo(List<DynamicObject> journalList) {
		Map<Long, BillBookDate> billBookDateMap = new HashMap<>(16);
		for (DynamicObject journal : journalList) {
			Long sourceId = journal.getLong("sourcebillid");
			Long sourceEntryId = journal.getLong("sourcebillentryid");
			Date date = journal.getDate("bookdate");

			if (sourceEntryId != null && !sourceEntryId.equals(0L)) {
				BillBookDate billBookDate = billBookDateMap.get(sourceId);
				Map<Long, Date> entryBillDate;
				if (billBookDate == null) {
					entryBillDate = new HashMap<>(16);
					billBookDate = new BillBookDate(sourceId, date, entryBillDate);
					billBookDateMap.put(sourceId, billBookDate);
				} else {
					entryBillDate = billBookDate.getEntryBillDate();
					Date sourceDate = billBookDate.getDate();
					// When the existing record is whole-bill, its date is still raised here, but
					// its null line map means no line is added below.
					if (sourceDate.before(date)) {
						billBookDate.setDate(date);
					}
				}

				// If a line id repeats, the last journal's date wins. A whole-bill record (no line
				// map) keeps its whole-bill line update.
				if (entryBillDate != null) {
					entryBillDate.put(sourceEntryId, date);
				}
			} else {
				// Overwrites any earlier record for this bill, line map included, so a later
				// whole-bill journal discards lines gathered before it.
				billBookDateMap.put(sourceId, new BillBookDate(sourceId, date, null));
			}
		}
		return billBookDateMap;
	}

	/**
	 * Every bill gets one header row. A bill with lines gets one row per line; otherwise it gets
	 * one row that updates all its lines. Batches run header, single lines, then all lines, and an
	 * empty batch is skipped.
	 */
	private void updateData(Map<Long, BillBookDate> billBookDateMap) {
		List<Object[]> batchParam = new ArrayList<>(10), batchParamEntry = new ArrayList<>(10),
				batchAllEntry = new ArrayList<>(10);
		for (Map.Entry<Long, BillBookDate> billBookDateEntry : billBookDateMap.entrySet()) {
			Long sourceBillId = billBookDateEntry.getKey();
			BillBookDate billBookDate = billBookDateEntry.getValue();
			batchParam.add(new Object[] { billBookDate.getDate(), sourceBillId });

			Map<Long, Date> entryBillDate = billBookDate.getEntryBillDate();
			if (entryBillDate == null || entryBillDate.isEmpty()) {
				batchAllEntry.add(new Object[] { billBookDate.getDate(), sourceBillId });
			} else {
				for (Map.Entry<Long, Date> entryBill : entryBillDate.entrySet()) {
					batchParamEntry.add(new Object[] { entryBill.getValue(), entryBill.getKey() });
				}
			}
		}

		if (batchParam.size() > 0) {
			DB.executeBatch(DBRouteConst.cas, SQL, batchParam);
		}

		if (batchParamEntry.size() > 0) {
			DB.executeBatch(DBRouteConst.cas, SQL_ENTRY, batchParamEntry);
		}

		if (batchAllEntry.size() > 0) {
			DB.executeBatch(DBRouteConst.cas, SQL_ALL_ENTRY, batchAllEntry);
		}
	}

	/**
	 * 单据日期
	 */
	static class BillBookDate {
		/**
		 * Holds the same value as the map key this record is stored under in dealInfo.
		 */
		private Long sourceBillId;
		/**
		 * 单据字段bookdate
		 */
		private Date date;
		/**
		 * 单据行字段febookdate
		 */
		private Map<Long, Date> entryBillDate;

		/**
		 * A null entryBillDate marks a whole-bill record; dealInfo and updateData both branch on
		 * that.
		 */
		public BillBookDate(Long sourceBillId, Date date, Map<Long, Date> entryBillDate) {
			this.sourceBillId = sourceBillId;
			this.date = date;
			this.entryBillDate = entryBillDate;
		}

		public Long getSourceBillId() {
			return sourceBillId;
		}

		public void setSourceBillId(Long sourceBillId) {
			this.sourceBillId = sourceBillId;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public Map<Long, Date> getEntryBillDate() {
			return entryBillDate;
		}

		public void setEntryBillDate(Map<Long, Date> entryBillDate) {
			this.entryBillDate = entryBillDate;
		}
	}

}
