/*
 * Before a bank journal save commits, sets each entry's isvalid flag from RecDecInitHelper, using
 * the organisation, that organisation's balance-account record and the book date. Account ids are
 * gathered first, so the opening organisations of all bank accounts come from a single
 * bd_accountbanks query. Each entry then uses its account's opening organisation in place of its
 * own org when one is found. BalanceAccHelper results are cached per organisation, so entries
 * sharing an organisation cost one lookup.
 */
package kd.fi.cas.opplugin.journal;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.util.EmptyUtil;

public class BankJournalSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        Set<Long> acctIds = new HashSet<>(e.getDataEntities().length);
        DynamicObject[] entities = e.getDataEntities();

        for (DynamicObject info : entities) {
            Long accId = getDynamicObjPropId(info, "accountbank");
            acctIds.add(accId);
        }

        Map<Long, Long> acctIdToOpenOrgId = new HashMap<>(acctIds.size());
        // With no accounts the query is skipped, and every entry keeps its own org.
        if (acctIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", acctIds);
            DataSet ds = QueryServiceHelper.queryDataSet("queryAcctBank", "bd_accountbanks", "id,openorg", new QFilter[]{qFilter}, null);
            // Holds any error raised while reading rows, so that a failure in close is attached to
            // it as suppressed instead of hiding it; with no read error, a close failure
            // propagates on its own.
            Throwable primaryError = null;

            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    acctIdToOpenOrgId.put(row.getLong("id"), row.getLong("openorg"));
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (ds != null) {
                    if (primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }
        }

        Map<Long, DynamicObject> orgIdToRecEdc = new HashMap<>(16);
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject info : dataEntities) {
            Long orgId = getDynamicObjPropId(info, "org");
            Long accId = getDynamicObjPropId(info, "accountbank");
            Date bizDate = info.getDate("bookdate");
            if (accId != null) {
                Long openOrgId = acctIdToOpenOrgId.get(accId);
                // An empty opening organisation leaves the entry's own org in place.
                if (EmptyUtil.isNoEmpty(openOrgId)) {
                    orgId = openOrgId;
                }
            }

            // The cache key is the resolved organisation, so two entries with different org values
            // but the same account opening organisation share one balance-account record.
            DynamicObject balanceAcc = orgIdToRecEdc.get(orgId);
            if (balanceAcc == null) {
                balanceAcc = BalanceAccHelper.balanceAcc(orgId);
                orgIdToRecEdc.put(orgId, balanceAcc);
            }

            info.set("isvalid", RecDecInitHelper.getValidByRecEdc(orgId, balanceAcc, bizDate));
        }

    }

    /**
     * Accepts the property either as a loaded reference object, reading its id, or as a plain
     * value read directly as a long, so entities loaded with or without the referenced object both
     * resolve.
     */
    private static Long getDynamicObjPropId(DynamicObject info, String propName) {
        Long propId;
        if (info.get(propName) != null && info.get(propName) instanceof DynamicObject) {
            DynamicObject acc = info.getDynamicObject(propName);
            propId = acc.getLong("id");
        } else {
            propId = info.getLong(propName);
        }

        return propId;
    }
}
