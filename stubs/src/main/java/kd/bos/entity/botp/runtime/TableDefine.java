// Stand-in for the host platform: TableDefine (class).
package kd.bos.entity.botp.runtime;

public class TableDefine {
}
