// Stand-in for the host platform: EventualConsistencyService (class).
package kd.bos.kdtx.sdk.api;

public class EventualConsistencyService {
}
