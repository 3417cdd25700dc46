// Stand-in for the host platform: BasedataMatcher, matches a trade counterparty to a customer or supplier.
package kd.bos.ext.fi.func;

public class BasedataMatcher {

    /**
     * The customer or supplier (entity) of a trade counterparty: the only row whose bank account
     * is the counterparty's account number, else the only row with the counterparty's name; null
     * when neither gives exactly one.
     */
    public BaseDataBean dealBotpCustomerOrSupplier(String entity, String oppBankNumber, String oppName, Long orgId) {
        BaseDataBean bean = matchOne(entity, new kd.bos.orm.query.QFilter("entry_bank.bankaccount", "=", oppBankNumber));
        return bean != null ? bean : matchOne(entity, new kd.bos.orm.query.QFilter("name", "=", oppName));
    }

    /** As dealBotpCustomerOrSupplier, with the account number taken from the trade detail's oppbanknumber. */
    public BaseDataBean dealCustomerOrSupplier(String entity, kd.bos.dataentity.entity.DynamicObject detail, String oppName,
            String detailEntity, Long orgId, boolean useCache) {
        return dealBotpCustomerOrSupplier(entity, detail.getString("oppbanknumber"), oppName, orgId);
    }

    private static BaseDataBean matchOne(String entity, kd.bos.orm.query.QFilter filter) {
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entity, "id",
                new kd.bos.orm.query.QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return ids.size() == 1 ? new BaseDataBean(entity, ids.iterator().next()) : null;
    }
}
