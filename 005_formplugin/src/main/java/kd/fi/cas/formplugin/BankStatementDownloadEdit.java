package kd.fi.cas.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Form plug-in of the bank statement download form. The import form logs under this class's
 * name; the download itself is done by BankStatementDownloadService.
 */
public class BankStatementDownloadEdit extends AbstractFormPlugin {
}
