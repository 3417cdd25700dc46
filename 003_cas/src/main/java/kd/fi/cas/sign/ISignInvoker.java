package kd.fi.cas.sign;

import kd.bos.form.SignCallbackLisenter;

/**
 * 签名操作的调用处：签名完成时收到签名回调
 */
public interface ISignInvoker extends SignCallbackLisenter {
}
