// Stand-in for the host platform: Push, the push operation of forms (shows conversion reports).
package kd.bos.form.operate.botp;

public class Push {
    /** Shows the report of a conversion that did not succeed. */
    public static void showReport(kd.bos.form.IFormView view, kd.bos.entity.botp.runtime.DrawArgs args, kd.bos.entity.botp.runtime.ConvertOperationResult result) {
        view.showErrorNotification(result.getMessage());
    }
}
