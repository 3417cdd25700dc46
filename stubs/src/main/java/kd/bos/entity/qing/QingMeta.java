// Stand-in for the host platform: QingMeta, the entities and fields given to the analysis engine.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {
    private final List<EntryEntity> entryEntities = new ArrayList<>();
    private final List<Field> columns = new ArrayList<>();

    public void addEntryEntity(EntryEntity entity) {
        entryEntities.add(entity);
    }

    public void addColumn(Field field) {
        columns.add(field);
    }

    public List<EntryEntity> getEntryEntities() {
        return entryEntities;
    }

    public List<Field> getColumns() {
        return columns;
    }
}
