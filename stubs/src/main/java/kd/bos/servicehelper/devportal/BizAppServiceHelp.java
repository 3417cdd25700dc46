// Stand-in for the host platform: BizAppServiceHelp (class).
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
}
