// Stand-in for the host platform: ILocaleString (class).
package kd.bos.dataentity.entity;

public class ILocaleString {
}
