// Stand-in for the host platform: MetadataServiceHelper (entity metadata: a type named after the entity, with the fields its part declares, shared by all its rows).
package kd.bos.servicehelper;

import host.DataStore;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return DataStore.type(entity);
    }
}
