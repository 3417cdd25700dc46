// Stand-in for the host platform: SignOperateCallback, asks the user's client to sign an operation's data; the stand-in's client signs once the user's action is done.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;

public class SignOperateCallback {

    private final IFormView view;
    private final SignCallbackLisenter listener;
    private final String callbackId;

    public SignOperateCallback(IFormView view, SignCallbackLisenter listener, OperateOption option,
            ClientCallback.SignClientType clientType, String callbackId) {
        this.view = view;
        this.listener = listener;
        this.callbackId = callbackId;
    }

    /**
     * Sends the signature request to the user's client: the client signs the bills' numbers once the
     * user's action is done (host.Lifecycle.sign), and its answer reaches the listener's signCallback.
     */
    public OperationResult sign(OperationResult result) {
        if (view instanceof host.FormView && listener != null) {
            String clearText = com.alibaba.fastjson.JSON.toJSONString(result.getBillNos());
            java.util.Map<String, Object> signature = new java.util.LinkedHashMap<>();
            signature.put("signer", kd.bos.context.RequestContext.get().getUserId());
            signature.put("signed", clearText);
            ((host.FormView) view).getSignatures().add(() -> listener.signCallback(
                    new SignCallbackEvent(view, callbackId, new ClientMethodResult(true, signature), clearText)));
        }
        return result;
    }
}
