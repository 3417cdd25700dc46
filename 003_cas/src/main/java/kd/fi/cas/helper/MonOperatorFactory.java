/*
 * Routes each MonOperatorEnum value to a fixed method of a tmc/mon service through
 * DispatchServiceHelper.invokeBizService, passing params unchanged and discarding any result. Any
 * exception is caught and logged with the operation name and not rethrown, so callers cannot tell
 * a failed call from a successful one.
 */
package kd.fi.cas.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.enums.MonOperatorEnum;

public class MonOperatorFactory {

    private static final Log logger = LogFactory.getLog(MonOperatorFactory.class);

    public static void invoke(MonOperatorEnum oper, Object... params) {
        try {
            // Enum values without a case fall to default and invoke nothing; a null oper throws at
            // the switch and again at oper.name() in the catch.
            switch (oper) {
                case synBankJournal:
                    DispatchServiceHelper.invokeBizService("tmc", "mon", "ISynBankJournal", "synBankJournal", params);
                    break;
                case synDeleteBankJournal:
                    DispatchServiceHelper.invokeBizService("tmc", "mon", "ISynBankJournal", "synDeleteBankJournal", params);
                    break;
                case initUpdateAccountBalance:
                    DispatchServiceHelper.invokeBizService("tmc", "mon", "IUpdateAccountBalance", "initUpdateAccountBalance", params);
                    break;
                case deinitUpdateAccountBalance:
                    DispatchServiceHelper.invokeBizService("tmc", "mon", "IUpdateAccountBalance", "deinitUpdateAccountBalance", params);
                    break;
                case manulaSynBankJournal:
                    DispatchServiceHelper.invokeBizService("tmc", "mon", "ISynBankJournal", "manulaSynBankJournal", params);
                    break;
                case manulaDeleteBankJournal:
                    DispatchServiceHelper.invokeBizService("tmc", "mon", "ISynBankJournal", "manulaDeleteBankJournal", params);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // The operation name is logged first so the following error entry can be tied to the
            // call that failed.
            logger.info(oper.name());
            logger.error(e);
        }
    }
}
