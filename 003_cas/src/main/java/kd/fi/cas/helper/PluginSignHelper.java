/*
 * Runs the "beforecommitbe" operation on selected bills and, when that operation asks for a
 * digital signature, finishes the submission once the client returns the signature. signOperate
 * starts a secondary client sign request tagged "signbeforecommitbe" and cancels the toolbar click
 * that triggered it. signCallBack must receive the matching sign callback event. On a successful
 * signature it reruns "beforecommitbe" with the signed data in its options and, only if that run
 * succeeds, invokes "commitbe". In list views the loading mask that signOperate may show is hidden
 * again in signCallBack.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class PluginSignHelper {
    private static Log logger = LogFactory.getLog(PluginSignHelper.class);

    public static void signOperate(BeforeItemClickEvent evt, SignCallbackLisenter invoker, Object[] selectedRowPks, IFormView view, String entity, Boolean isList) {
        OperateOption op = OperateOption.create();
        // signCallBack sets the same variable, so the first run and the signed rerun carry it
        // alike.
        op.setVariableValue("ishasright", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("beforecommitbe", entity, selectedRowPks, op);
        // Only a failure that needs a signature is handled here. A success, or any other failure,
        // returns without a message and leaves the click going ahead.
        if (!(operationResult.isSuccess()) && operationResult.isNeedSign()) {
            SignOperateCallback signOperate = new SignOperateCallback(
                view, invoker, op,
                ClientCallback.SignClientType.Secondry,
                "signbeforecommitbe");
            operationResult.setSuccess(true);
            OperationResult ops = signOperate.sign(operationResult);
            // The click is cancelled whatever the sign outcome. The rest of the flow continues
            // from signCallBack, not from the original button action.
            evt.setCancel(true);
            if (!(ops.isSuccess())) {
                if (ops.isShowMessage() && EmptyUtil.isNoEmpty(ops.getMessage())) {
                    view.showTipNotification(ops.getMessage());
                }
            } else {
                // The loading mask is shown only when the sign request started without error;
                // signCallBack's list branch hides it.
                if (isList){
                    view.showLoading(new LocaleString(ResManager.loadKDString("提交银企操作执行中。", "PaymentBillList_99", "fi-cas-formplugin", new Object[0])));
                }
            }
        }
    }

    public static void signCallBack(SignCallbackEvent evt, IFormView view, Boolean isList) {
        // Only callbacks carrying the id passed to SignOperateCallback are handled, so other sign
        // callbacks on the same view are ignored.
        if (evt.getCallbackId().equals("signbeforecommitbe")) {
            ClientMethodResult ret = evt.getResult();
            if (ret.getSuccess()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                // These options mark the rerun as a sign callback and pass the signature result as
                // JSON, together with the signed clear text.
                operateOption.setVariableValue("signCallbackFlag", "true");
                operateOption.setVariableValue("signFirstSave", "false");
                operateOption.setVariableValue("signResult", SerializationUtils.toJsonString(evt.getResult().getResult()));
                operateOption.setVariableValue("clearResult", evt.getClearText());
                if (isList){
                    operateOption.setVariableValue("bos_skip_op_batch", "true");
                    operateOption.setVariableValue("bos_ca_callback_skip_batch", "true");
                }
                OperationResult operationResult = view.invokeOperation("beforecommitbe", operateOption);
                if (operationResult.isSuccess()) {
                    // The result of "commitbe" is not checked here.
                    view.invokeOperation("commitbe");
                } else if (EmptyUtil.isNoEmpty(operationResult.getMessage())) {
                    evt.getView().showTipNotification(operationResult.getMessage());
                }
            }
            // Runs even when signing failed, so a list never keeps the mask left by signOperate.
            if (isList) {view.hideLoading();}
        }
    }
}
