// Stand-in for the host platform: ParameterHelper, users' saved form parameters (none kept here).
package kd.bos.data;

public class ParameterHelper {
    /** The list options a user saved for a form, over the form's defaults: no user options are kept here, so the defaults. */
    public static java.util.Map<String, Object> getListOptions(long userId, String formId, Object defaultOptions, Object extra) {
        java.util.Map<String, Object> options = new java.util.HashMap<>();
        if (defaultOptions instanceof kd.bos.entity.list.option.ListUserOption) {
            options.put("mergeRow", ((kd.bos.entity.list.option.ListUserOption) defaultOptions).isMergeRow());
        }
        return options;
    }
}
