// Stand-in for the host platform: IUpgradeService (interface).
package kd.bos.service.upgrade;

public interface IUpgradeService {
}
