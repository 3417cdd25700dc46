// Stand-in for the host platform: TimeServiceHelper (the server's time: the machine's).
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
