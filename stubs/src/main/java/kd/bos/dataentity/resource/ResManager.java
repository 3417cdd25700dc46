// Stand-in for the host platform: ResManager (localized texts; gives the text it is handed, with its arguments filled in).
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Key and project are ignored here; the platform loads the text by key in the current
     * language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return host.Messages.fill(text, args);
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String project) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }
}
