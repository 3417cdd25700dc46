package kd.fi.cas.business.ebank;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.FetchDataReponse;

/**
 * The common part of the net bank file builders: file names, temporary files, and the bills
 * exported, which are the bills selected in the list less those the response reports as failed.
 */
public abstract class AbstractEBankFileCreate implements EBankFileCreateAPI {

	protected final IFormView view;
	protected final String entityName;

	protected AbstractEBankFileCreate(IFormView view, String entityName) {
		this.view = view;
		this.entityName = entityName;
	}

	@Override
	public String getTemporaryFilename(String entityName, String suffix) {
		// The stamp goes down to the second, so two files of one entity built in the same second
		// get the same name.
		return entityName + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + suffix;
	}

	@Override
	public InputStream createFileContent(String content) {
		// Null content gives an empty file rather than failing; text is written as UTF-8.
		return new ByteArrayInputStream(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String writeTemporaryFile(InputStream content, String fileName) throws IOException {
		// The stream is closed even when saving fails, so callers must not use it afterwards.
		try {
			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, content, 10000);
		} finally {
			content.close();
		}
	}

	/** The numbers of the bills selected in the list ("billlistap") that did not fail. */
	protected List<String> getExportedBillNos(FetchDataReponse response) {
		// Without a response body no failures are known, and every selected bill is exported.
		Map<Long, String> failures = response.getBody() == null ? null : response.getBody().getFailureDatas();
		BillList billList = (BillList) view.getControl("billlistap");
		List<String> billNos = new ArrayList<>();
		for (Object pk : billList.getSelectedRows().getPrimaryKeyValues()) {
			// The failure map is keyed by Long, so the key is converted before the lookup; a key
			// that does not parse as a number throws here.
			Long billId = Long.valueOf(pk.toString());
			if (failures != null && failures.containsKey(billId)) {
				continue;
			}
			// One load per bill, in selection order; a bill that cannot be loaded is left out
			// without notice.
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName, "id,billno");
			if (bill != null) {
				billNos.add(bill.getString("billno"));
			}
		}
		return billNos;
	}
}
