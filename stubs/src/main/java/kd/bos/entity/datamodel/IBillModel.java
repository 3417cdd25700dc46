// Stand-in for the host platform: IBillModel, the data model of a bill form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    /** Whether the bill is being filled by an import. */
    default boolean isFromImport() {
        return false;
    }

    /** Shows the given bill in the model (its values replace the model's). */
    default void push(kd.bos.dataentity.entity.DynamicObject dataEntity) {
        kd.bos.dataentity.entity.DynamicObject own = getDataEntity();
        dataEntity.getValues().forEach(own::set);
    }
}
