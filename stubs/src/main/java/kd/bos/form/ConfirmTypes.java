// Stand-in for the host platform: ConfirmTypes, the look of a confirmation box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete
}
