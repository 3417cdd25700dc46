// Stand-in for the host platform: UserServiceHelper, the users of the platform: the one fixed user of RequestContext.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** Users of the organizations: no user directory here, so none. */
    public static Set<Long> getAllUsersOfOrg(int type, List<Long> orgIds, boolean includeSub, boolean onlyMain) {
        return new HashSet<>();
    }

    /** Avatars of the users: none here. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean thumbnail) {
        return new HashMap<>();
    }
}
