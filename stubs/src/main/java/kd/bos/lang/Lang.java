// Stand-in for the host platform: Lang, a language; the current one is zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return zh_CN;
    }
}
