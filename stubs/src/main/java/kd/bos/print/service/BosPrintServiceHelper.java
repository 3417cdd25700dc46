// Stand-in for the host platform: BosPrintServiceHelper (the print service; no print server here, so a print work makes no files).
package kd.bos.print.service;

import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

public class BosPrintServiceHelper {
    public static PrtAttach execPrint(PrintWork work) {
        return new PrtAttach();
    }
}
