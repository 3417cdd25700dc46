// Stand-in for the host platform: ConfirmTypes (class).
package kd.bos.form;

public class ConfirmTypes {
}
