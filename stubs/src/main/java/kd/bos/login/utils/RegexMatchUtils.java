// Stand-in for the host platform: RegexMatchUtils (class).
package kd.bos.login.utils;

public class RegexMatchUtils {
}
