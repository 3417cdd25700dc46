// Stand-in for the host platform: Lang (class).
package kd.bos.lang;

public class Lang {
}
