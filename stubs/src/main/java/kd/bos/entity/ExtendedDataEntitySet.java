// Stand-in for the host platform: ExtendedDataEntitySet, the data entities of a conversion's target bills by entity key (the bill, its entries).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> extDataEntityMap = new LinkedHashMap<>();

    public void addExtendedDataEntity(String entityKey, ExtendedDataEntity entity) {
        extDataEntityMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> entities = extDataEntityMap.get(entityKey);
        return entities == null ? new ExtendedDataEntity[0] : entities.toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return extDataEntityMap;
    }
}
