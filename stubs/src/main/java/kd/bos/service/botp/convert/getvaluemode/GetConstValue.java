// Stand-in for the host platform: GetConstValue (class).
package kd.bos.service.botp.convert.getvaluemode;

public class GetConstValue {
}
