/*
 * Declares a builder contract that yields journal DynamicObjects from one bill or from a bill
 * collection, optionally grouped by bill id with per-bill errors.
 */
package kd.fi.cas.business.journal;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IBookJournalBuilder {

    List<DynamicObject> getJournalList(DynamicObject bill);

    Map<Long, List<DynamicObject>> getJournalList(DynamicObjectCollection billColl, Map<Long, Exception> errorResult);

    List<DynamicObject> getJournalList(DynamicObjectCollection billColl);

}
