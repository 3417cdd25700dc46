// Stand-in for the host platform: IUpgradeService, a data-upgrade step run before or after an upgrade's SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    /** The runner's call before the upgrade's SQL: a step that has only beforeExecuteSql is reached through it. */
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return beforeExecuteSql(ver, iteration, dbKey, sqlFileName);
    }

    /** The runner's call after the upgrade's SQL: a step that has only afterExecuteSql is reached through it. */
    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return afterExecuteSql(ver, iteration, dbKey, sqlFileName);
    }

    default UpgradeResult beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
