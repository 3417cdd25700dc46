// Stand-in for the host platform: Uuid16 (class).
package kd.bos.dataentity.utils;

public class Uuid16 {
}
