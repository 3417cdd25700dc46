// Stand-in for the host platform: AbstractPrintPlugin, the base of a print template's plug-in: it fills custom data sources and may change loaded rows.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {
    private final java.util.Map<String, Object> extParam = new java.util.HashMap<>();

    /** The extra parameters the print was started with (e.g. "printAll", "pageIDForPrint"). */
    public java.util.Map<String, Object> getExtParam() {
        return extParam;
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }
}
