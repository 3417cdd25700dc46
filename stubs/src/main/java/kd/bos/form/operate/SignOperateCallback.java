// Stand-in for the host platform: SignOperateCallback, asks the user's client to sign an operation's data; there is no client here, so no signature comes back and the result stays as it was.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.IFormView;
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

    /** Sends the signature request; the answer would arrive later through the listener. */
    public OperationResult sign(OperationResult result) {
        return result;
    }
}
