// Stand-in for the host platform: ShardingHinter (class).
package kd.bos.orm.dataentity;

public class ShardingHinter {
}
