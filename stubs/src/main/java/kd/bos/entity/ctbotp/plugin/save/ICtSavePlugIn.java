// Stand-in for the host platform: ICtSavePlugIn, a plug-in of the saving of cross-tenant conversion targets.
package kd.bos.entity.ctbotp.plugin.save;

public interface ICtSavePlugIn {

    default void beforeSave(kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs e) {
    }

    default void afterTargetBillOperation(kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs e) {
    }
}
