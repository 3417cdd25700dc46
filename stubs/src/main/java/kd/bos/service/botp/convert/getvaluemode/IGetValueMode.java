// Stand-in for the host platform: IGetValueMode (class).
package kd.bos.service.botp.convert.getvaluemode;

public class IGetValueMode {
}
