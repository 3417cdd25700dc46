/*
 * Builds and checks the journals of all bills of the operation in one call to
 * BookJournalService.buildBookInfos. It then attaches each failure's message to the bill with the
 * same id. The infos of bills that passed are kept for getOkBookInfos, which returns an empty list
 * until validate has run and the latest run's list after that.
 */
package kd.fi.cas.business.journal.book.jourrnalbook.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.journal.book.jourrnalbook.book.BookJournalService;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;

/**
 * 登账校验器：生成并校验单据的日记账，通过的登账信息留待登账时使用。
 */
public class BookPluginValidator extends AbstractValidator {

    private List<BookInfo> okBookInfos = new ArrayList<>();

    @Override
    public void validate() {
        // If two entities share an id the first one is kept, so a failure message for that id goes
        // to the first entity only.
        Map<Long, ExtendedDataEntity> entityMap = Arrays.stream(this.dataEntities)
                .collect(Collectors.toMap(d -> d.getDataEntity().getLong("id"), Function.identity(), (a, b) -> a));
        List<DynamicObject> bills = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        List<BookCheckResult> failures = new ArrayList<>();
        okBookInfos = BookJournalService.getInstance().buildBookInfos(bills, failures);
        for (BookCheckResult failure : failures) {
            ExtendedDataEntity dataEntity = entityMap.get(failure.getBizId());
            if (dataEntity != null) {
                this.addErrorMessage(dataEntity, failure.getInfo());
            }
        }
    }

    /**
     * 校验通过的登账信息
     */
    public List<BookInfo> getOkBookInfos() {
        return okBookInfos;
    }
}
