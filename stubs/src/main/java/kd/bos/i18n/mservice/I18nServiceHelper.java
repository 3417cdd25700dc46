// Stand-in for the host platform: I18nServiceHelper (class).
package kd.bos.i18n.mservice;

public class I18nServiceHelper {
}
