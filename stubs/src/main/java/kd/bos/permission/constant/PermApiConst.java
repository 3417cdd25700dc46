// Stand-in for the host platform: PermApiConst, constants of the permission service.
package kd.bos.permission.constant;

public class PermApiConst {

    /** Id of the host's default security strategy entry. */
    public static final long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}
