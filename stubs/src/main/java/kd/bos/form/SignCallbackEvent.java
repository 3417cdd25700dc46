// Stand-in for the host platform: SignCallbackEvent (class).
package kd.bos.form;

public class SignCallbackEvent {
}
