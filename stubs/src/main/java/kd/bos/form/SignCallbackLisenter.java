// Stand-in for the host platform: SignCallbackLisenter (interface).
package kd.bos.form;

public interface SignCallbackLisenter {
}
