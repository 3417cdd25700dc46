// Stand-in for the host platform: IBillModel, the data model of a bill form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    /** Whether the bill is being filled by an import. */
    default boolean isFromImport() {
        return false;
    }
}
