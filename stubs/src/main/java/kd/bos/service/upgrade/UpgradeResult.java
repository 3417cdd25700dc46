// Stand-in for the host platform: UpgradeResult (class).
package kd.bos.service.upgrade;

public class UpgradeResult {
}
