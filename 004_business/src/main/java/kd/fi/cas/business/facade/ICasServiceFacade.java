/*
 * Declares a single deprecated method, getJournalBalance_ByDate, which takes organization ids,
 * account bank ids, a currency id, a date and the issearchsub flag and returns a DataSet.
 */
package kd.fi.cas.business.facade;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface ICasServiceFacade {
    // @deprecated
    @SdkDeprecated
    public abstract DataSet getJournalBalance_ByDate(List<Long> orgIds, Set<Long> accountBankIds, Long currencyId, Date date,
                                                     boolean issearchsub);
}
