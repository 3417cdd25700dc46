// Stand-in for the host platform: PrintServiceHelper (the print service; no print server here, so nothing is printed and no task or file is made).
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;
import kd.bos.print.PrintJob;

public class PrintServiceHelper {
    /** Starts printing the jobs; the id of the print task, none here. */
    public static String execPrint(String printerId, String printType, List<PrintJob> jobs, Map<String, Object> extParam) {
        return null;
    }

    /** The URL of a PDF printed from the bills with the template; none here. */
    public static String createPdfUrl(String pageId, String formId, String templateId, Object[] pkIds) {
        return null;
    }
}
