// Stand-in for the host platform: DistributeSessionlessCache (class).
package kd.bos.cache;

public class DistributeSessionlessCache {
}
