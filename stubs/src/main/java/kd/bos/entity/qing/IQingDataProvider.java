// Stand-in for the host platform: IQingDataProvider (interface).
package kd.bos.entity.qing;

public interface IQingDataProvider {
}
