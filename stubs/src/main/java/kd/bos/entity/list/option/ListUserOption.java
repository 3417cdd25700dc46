// Stand-in for the host platform: ListUserOption (class).
package kd.bos.entity.list.option;

public class ListUserOption {
}
