// Stand-in for the host platform: InteServiceHelper, a user's regional settings (format, time zone): the defaults for every user.
package kd.bos.servicehelper.inte;

import java.util.TimeZone;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }

    /** The user's time zone, as the time zone base data ("inte_timezone") whose number is its zone id. */
    public static kd.bos.dataentity.entity.DynamicObject getUserTimezone(long userId) {
        kd.bos.dataentity.entity.DynamicObject timezone = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("inte_timezone");
        timezone.set("number", TimeZone.getDefault().getID());
        return timezone;
    }
}
