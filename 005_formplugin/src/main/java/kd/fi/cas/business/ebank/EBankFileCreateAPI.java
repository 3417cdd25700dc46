package kd.fi.cas.business.ebank;

import java.io.IOException;
import java.io.InputStream;

import kd.fi.cas.consts.FetchDataReponse;

/**
 * Builds the file of a net bank export and saves it as a temporary file for download.
 */
public interface EBankFileCreateAPI {

	/** The temporary file's name: the entity, a time stamp and the suffix. */
	String getTemporaryFilename(String entityName, String suffix);

	/** The file content for the bills that the export response did not report as failed. */
	InputStream createFileContent(FetchDataReponse response, Object... args) throws IOException;

	/** A file holding the given text, such as an error message. */
	InputStream createFileContent(String content);

	/** Saves the content as a temporary file and returns its download url. */
	String writeTemporaryFile(InputStream content, String fileName) throws IOException;
}
