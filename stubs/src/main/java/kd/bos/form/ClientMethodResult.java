// Stand-in for the host platform: ClientMethodResult (class).
package kd.bos.form;

public class ClientMethodResult {
}
