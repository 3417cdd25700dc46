// Stand-in for the host platform: ClientCallback, calls made on the user's client (here only the kinds of signature).
package kd.bos.form;

public class ClientCallback {

    /** Whether a signature is the first one or a second (confirming) one. */
    public enum SignClientType {
        First,
        Secondry
    }
}
