// Stand-in for the host platform: BaseDataCheckRefrence (class).
package kd.bos.basedataref;

public class BaseDataCheckRefrence {
}
