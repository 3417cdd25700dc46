// Stand-in for the host platform: SignCallbackLisenter, told when a digital signature asked of the client comes back.
package kd.bos.form;

public interface SignCallbackLisenter {
    default void signCallback(SignCallbackEvent e) {
    }
}
