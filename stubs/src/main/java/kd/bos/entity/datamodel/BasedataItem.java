// Stand-in for the host platform: BasedataItem (class).
package kd.bos.entity.datamodel;

public class BasedataItem {
}
