/*
 * Loads the preset bank statement import scheme, a record of cas_bankstaimpsche, by a fixed id.
 * get fetches it anew on every call.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导入方案提供者
 */
public class ImportSchemeSupplier {
    public static Long getPresetSchemeId(){return 1655930839483220992L;}
    public static DynamicObject get(){
        return BusinessDataServiceHelper.loadSingle(getPresetSchemeId(), EntityMetadataCache.getDataEntityType( "cas_bankstaimpsche" ));
    }
}
