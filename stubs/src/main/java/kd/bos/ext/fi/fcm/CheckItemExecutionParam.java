// Stand-in for the host platform: CheckItemExecutionParam (class).
package kd.bos.ext.fi.fcm;

public class CheckItemExecutionParam {
}
