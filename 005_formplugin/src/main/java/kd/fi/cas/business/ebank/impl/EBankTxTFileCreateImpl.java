package kd.fi.cas.business.ebank.impl;

import java.io.InputStream;

import kd.bos.form.IFormView;
import kd.fi.cas.business.ebank.AbstractEBankFileCreate;
import kd.fi.cas.consts.FetchDataReponse;

/**
 * The net bank export as a text file: one line a bill exported.
 */
public class EBankTxTFileCreateImpl extends AbstractEBankFileCreate {

	public EBankTxTFileCreateImpl(IFormView view, String entityName) {
		super(view, entityName);
	}

	@Override
	public InputStream createFileContent(FetchDataReponse response, Object... args) {
		// Lines are joined with CRLF and get no trailing break; when no bill is exported the file
		// is empty.
		return createFileContent(String.join("\r\n", getExportedBillNos(response)));
	}
}
