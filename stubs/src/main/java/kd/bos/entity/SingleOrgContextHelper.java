// Stand-in for the host platform: SingleOrgContextHelper, the single-org mode of the platform (not on here).
package kd.bos.entity;

public class SingleOrgContextHelper {
    /** Whether a field is hidden when the system runs with one org only: orgs are not hidden here. */
    public static boolean isFieldNeedHide(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return false;
    }
}
