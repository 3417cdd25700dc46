// Stand-in for the host platform: IEventServicePlugin (interface).
package kd.bos.bec.api;

public interface IEventServicePlugin {
}
