/*
 * Writes the exported bill numbers into an XSSF workbook held in memory and returns its bytes as a
 * stream, ready for writeTemporaryFile.
 */
package kd.fi.cas.business.ebank.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.form.IFormView;
import kd.fi.cas.business.ebank.AbstractEBankFileCreate;
import kd.fi.cas.consts.FetchDataReponse;

/**
 * The net bank export as an Excel workbook: a sheet named by the first argument, one row a bill
 * exported.
 */
public class EBankExcelFileCreateImpl extends AbstractEBankFileCreate {

	public EBankExcelFileCreateImpl(IFormView view, String entityName) {
		super(view, entityName);
	}

	@Override
	public InputStream createFileContent(FetchDataReponse response, Object... args) throws IOException {
		List<String> billNos = getExportedBillNos(response);
		// Both resources close when the method returns, but the bytes are copied out first, so the
		// returned stream stays readable.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			XSSFSheet sheet = args.length > 0 && args[0] != null ? workbook.createSheet(args[0].toString())
					: workbook.createSheet();
			// Row i holds bill i in column 0; with no bills the sheet stays empty.
			for (int i = 0; i < billNos.size(); i++) {
				sheet.createRow(i).createCell(0).setCellValue(billNos.get(i));
			}
			workbook.write(out);
			return new ByteArrayInputStream(out.toByteArray());
		}
	}
}
