// Stand-in for the host platform: AbstractPrintServicePlugin, the base of a print service plug-in: it may give the data entities to print.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

public abstract class AbstractPrintServicePlugin {

    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    }
}
