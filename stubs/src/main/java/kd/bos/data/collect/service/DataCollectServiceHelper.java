// Stand-in for the host platform: DataCollectServiceHelper (class).
package kd.bos.data.collect.service;

public class DataCollectServiceHelper {
}
