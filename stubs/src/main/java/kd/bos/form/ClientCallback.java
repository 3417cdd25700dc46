// Stand-in for the host platform: ClientCallback (class).
package kd.bos.form;

public class ClientCallback {
}
