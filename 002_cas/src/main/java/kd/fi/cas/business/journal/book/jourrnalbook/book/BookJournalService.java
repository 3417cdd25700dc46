package kd.fi.cas.business.journal.book.jourrnalbook.book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.journal.AgentPayBookJournalBuilder;
import kd.fi.cas.business.journal.CashVerificationBookJournalBuilder;
import kd.fi.cas.business.journal.ExchangeBillBookJournalBuilder;
import kd.fi.cas.business.journal.IBookJournalBuilder;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;

/**
 * 业务单据登记日记账：按单据类型的日记账构造器生成日记账，校验后登账。
 */
public class BookJournalService {

    private static final BookJournalService INSTANCE = new BookJournalService();

    public static BookJournalService getInstance() {
        return INSTANCE;
    }

    /**
     * Builds and checks the journals of the bills and books them when every bill passes. Returns
     * one result for each bill that was refused; nothing is booked then.
     */
    public List<BookCheckResult> doBook(List<DynamicObject> bills) {
        List<BookCheckResult> results = new ArrayList<>();
        if (bills == null || bills.isEmpty()) {
            return results;
        }
        List<BookInfo> bookInfos = buildBookInfos(bills, results);
        // A single refused bill blocks booking for the whole batch, including bills that passed.
        if (results.isEmpty()) {
            doBook(bills, bookInfos);
        }
        return results;
    }

    /**
     * 登账：只登记已通过校验的日记账
     */
    public void doBook(List<DynamicObject> bills, List<BookInfo> okBookInfos) {
        // A new adapter is made on each call, so no adapter state is shared between calls.
        new JournalServiceAdapter().book(bills, okBookInfos);
    }

    /**
     * Builds the journals of each bill and checks them and the balance adjustments. Bills that
     * fail get a result in failures; the others are returned ready for booking.
     */
    public List<BookInfo> buildBookInfos(List<DynamicObject> bills, List<BookCheckResult> failures) {
        List<BookInfo> bookInfos = new ArrayList<>();
        if (bills == null || bills.isEmpty()) {
            return bookInfos;
        }
        // The first bill's entity type picks the builder for every bill, so a batch must hold one
        // bill type only.
        String entityName = bills.get(0).getDataEntityType().getName();
        Map<Long, Exception> errors = new HashMap<>();
        // The adapter fills errors with the refused bills' ids. The journal map may be null.
        Map<Long, List<DynamicObject>> journals = new JournalServiceAdapter()
                .validateBooks(getBuilder(entityName), bills, errors);
        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            Exception error = errors.get(id);
            if (error != null) {
                // A refused bill gets a result and no BookInfo.
                failures.add(newResult(id, bill.getString("billno"), error.getMessage()));
                continue;
            }
            List<DynamicObject> billJournals = journals == null ? null : journals.get(id);
            // Bills that give no journal have nothing to book.
            if (billJournals == null || billJournals.isEmpty()) {
                continue;
            }
            BookInfo bookInfo = new BookInfo();
            bookInfo.setBizId(id);
            bookInfo.setBizBillNo(bill.getString("billno"));
            bookInfo.setBizBillType(entityName);
            bookInfo.setBookObjs(billJournals);
            bookInfos.add(bookInfo);
        }
        // Removes from bookInfos the bills whose book date is covered by a balance adjustment.
        failures.addAll(AccountBankHelper.checkBalanceAdjust(bookInfos, true));
        return bookInfos;
    }

    private static BookCheckResult newResult(Long bizId, String billNo, String info) {
        BookCheckResult result = new BookCheckResult();
        result.setBizId(bizId);
        result.setBizBillNo(billNo);
        result.setInfo(info);
        return result;
    }

    /**
     * 根据单据类型取日记账构造器
     */
    public static IBookJournalBuilder getBuilder(String entityName) {
        // Any entity name not listed falls back to the payment bill builder. A null name throws
        // NullPointerException in the switch.
        switch (entityName) {
            case "cas_agentpaybill":
                return new AgentPayBookJournalBuilder();
            case "cas_exchangebill":
                return new ExchangeBillBookJournalBuilder();
            case "cas_cash_verification":
                return new CashVerificationBookJournalBuilder();
            default:
                return new PaymentBillBookJournalBuilder();
        }
    }
}
