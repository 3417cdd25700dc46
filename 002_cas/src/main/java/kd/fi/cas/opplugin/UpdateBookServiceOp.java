/*
 * After the operation's transaction, collects the ids of all processed bills and passes them, with
 * the entity type name, to BookDateUpdateService to update their book dates; it returns early when
 * there are no bills.
 */
package kd.fi.cas.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.cas.business.upgrade.bookdate.BookDateUpdateService;

public class UpdateBookServiceOp extends AbstractOperationServicePlugIn {

    /**
     * 执行完事务后再执行的处理
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Set<Long> idSet = new HashSet<>(16);

        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            return;
        }

        // The type is read from the first bill only, so every bill in one call is treated as that
        // type.
        String billType = e.getDataEntities()[0].getDataEntityType().getName();

        for (DynamicObject dynamicObject : e.getDataEntities()) {
            idSet.add(dynamicObject.getLong("id"));
        }

        BookDateUpdateService service = new BookDateUpdateService();
        service.upgradeBookDateByIds(idSet, billType);
    }
}
