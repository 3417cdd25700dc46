// Stand-in for the host platform: LocaleString (class).
package kd.bos.dataentity.entity;

public class LocaleString {
}
