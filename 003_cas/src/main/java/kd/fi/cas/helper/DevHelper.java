/*
 * Gates developer-only property lookups on the current request: isDevEnv reads the tenant id and
 * user name from RequestContext, and the property methods return early outside that environment,
 * with getProperty answering only the one key it recognizes.
 */
package kd.fi.cas.helper;

import kd.bos.context.RequestContext;
import kd.sdk.annotation.SdkDeprecated;

public class DevHelper {
    public static void setProperty(String key, String value) {
        if (!isDevEnv()) {
            return;
        }
    }

    public static String getProperty(String key) {
        if (!isDevEnv()) {
            return null;
        }
        if ("EB_TOKEN_TIMEOUT".equals(key)) {
            return String.valueOf(20);
        }
        return null;
    }

    public static void clearProperty(String key) {
        if (!isDevEnv()) {
            return;
        }
    }

    @SdkDeprecated
    public static boolean isDevEnv() {
        String tenantId = RequestContext.get().getTenantId();
        String userName = RequestContext.get().getUserName();
        // Putting the literal first in each equals keeps a null tenant id or user name from
        // throwing.
        return "devbiz".equals(tenantId) || "dev1211".equals(tenantId) || "IERP".equals(userName);
    }

}
