// Stand-in for the host platform: DataCollect (class).
package kd.bos.data.collect.model;

public class DataCollect {
}
