package kd.fi.cas.formplugin;

import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;

/**
 * The bank journal report's list data: the journal base on the bank journal, type "2" among the
 * journal reports.
 */
public class BankJournalListDataRpt extends JournalBaseListDataRpt {

    public BankJournalListDataRpt() {
        this.journalEntity = "cas_bankjournal";
        this.acctPropertyName = "accountbank";
        // "2" marks the bank journal among the journal reports.
        this.type = "2";
    }

    @Override
    protected List<Field> getRowMetaField() {
        List<Field> list = super.getRowMetaField();
        // The extra row fields match the two aliases added in getQueryFiled and the show fields below.
        list.add(new Field("createtime", DataType.TimestampType));//创建时间
        list.add(new Field("bankno", DataType.LongType));//银行账户
        return list;
    }

    @Override
    protected List<String> getShowFields() {
        List<String> list = super.getShowFields();
        list.add("createtime");
        list.add("bankno");
        return list;
    }

    @Override
    protected String getQueryFiled(final kd.fi.cas.param.JournalParam param) {
        // The leading comma appends to the base field list; accountbank is aliased as bankno to
        // fill the long field declared above.
        return super.getQueryFiled(param) + ",createtime, accountbank as bankno";
    }
}
