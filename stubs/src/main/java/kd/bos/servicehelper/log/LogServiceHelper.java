// Stand-in for the host platform: LogServiceHelper, writes application (operation) logs; here to standard error.
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    public static void addLog(AppLogInfo appLogInfo) {
        System.err.println("app log: " + appLogInfo.getBizObjID() + " " + appLogInfo.getOpName() + " " + appLogInfo.getOpDescription());
    }

    public static void addBatchLog(List<AppLogInfo> appLogInfos) {
        for (AppLogInfo appLogInfo : appLogInfos) {
            addLog(appLogInfo);
        }
    }
}
