// Stand-in for the host platform: ConvertContext (class).
package kd.bos.service.botp.convert;

public class ConvertContext {
}
