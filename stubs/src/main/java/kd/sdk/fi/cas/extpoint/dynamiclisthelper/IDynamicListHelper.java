// Stand-in for the host platform: IDynamicListHelper (class).
package kd.sdk.fi.cas.extpoint.dynamiclisthelper;

public class IDynamicListHelper {
}
