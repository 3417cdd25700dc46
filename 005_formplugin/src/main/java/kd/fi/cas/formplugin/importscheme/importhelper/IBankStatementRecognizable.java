/*
 * Defines the recognition steps that BankStatementImportService calls on each raw page.
 * toDistinguish builds the statement, toDistinguishBankAcct guesses its account, toOrder arranges
 * its rows and checkData validates the result.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行对帐单数据识别接口
 */
public interface IBankStatementRecognizable {

    /**
     * 从文本识别出的原始数据中提取切分方案。
     * @param dataPage 文件数据页签
     */
    AcctBankStatement toDistinguish(BankStatementImportFileDataPage dataPage) throws Exception;

    /**
     * 从文本识别出的原始数据中提取可能的银行账户
     * @param dataPage 文件数据页签
     */
    DynamicObject  toDistinguishBankAcct(BankStatementImportFileDataPage dataPage);

    boolean toDistinguishFileHead(BankStatementImportFileDataPage dataRows);

    /**
     * 对数据进行排序
     */
    AcctBankStatement toOrder(AcctBankStatement acctBankStatement);

    AcctBankStatement checkData(AcctBankStatement acctBankStatement);

}
