// Stand-in for the host platform: IBaseColumn (class).
package kd.bos.entity;

public class IBaseColumn {
}
