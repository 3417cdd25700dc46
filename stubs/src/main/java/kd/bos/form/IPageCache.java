// Stand-in for the host platform: IPageCache (class).
package kd.bos.form;

public class IPageCache {
}
