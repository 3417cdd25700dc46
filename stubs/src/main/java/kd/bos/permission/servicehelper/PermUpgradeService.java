// Stand-in for the host platform: PermUpgradeService (class).
package kd.bos.permission.servicehelper;

public class PermUpgradeService {
}
