// Stand-in for the host platform: BizAppServiceHelp, the business applications of the platform; an application's id is its number here.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
