// Stand-in for the host platform: I18nServiceHelper, the public holiday calendar (none here).
package kd.bos.i18n.mservice;

public class I18nServiceHelper {

    /** Public holidays of countries: the stand-in has no holiday calendar, so none (null). */
    public static java.util.Map<String, Object> getPublicHoliday(java.util.List<Object> countryIds, java.util.Date from, java.util.Date to) {
        return null;
    }
}
