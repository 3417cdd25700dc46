// Stand-in for the host platform: PrintServiceHelper (the print service; a job is printed by the plain print server host.Printer, a PDF is not made).
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;
import kd.bos.print.PrintJob;

public class PrintServiceHelper {
    /** Prints the jobs (host.Printer writes each job's rows to a file); the id of the print task. */
    public static String execPrint(String printerId, String printType, List<PrintJob> jobs, Map<String, Object> extParam) {
        // printerId and printType are not used here.
        return host.Printer.print(jobs, extParam);
    }

    /** The URL of a PDF printed from the bills with the template; none here. */
    public static String createPdfUrl(String pageId, String formId, String templateId, Object[] pkIds) {
        return null;
    }
}
