// Stand-in for the host platform: CloseCallBack (class).
package kd.bos.form;

public class CloseCallBack {
}
