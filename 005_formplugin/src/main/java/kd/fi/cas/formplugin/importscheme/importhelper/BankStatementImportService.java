/*
 * Turns the pages supplied by a provider into one AcctBankStatement each. Every page passes
 * through a recognizer in a fixed order: toDistinguish, toDistinguishBankAcct, toOrder and then
 * checkData. A failure at any step is caught, so each page still yields a statement that carries a
 * success flag, a message, the file name and the page name. The result keeps the pages' order and
 * count. A separate private helper can sort statements by a composite key built from account, file
 * name, first date and row count.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 银行对账单导入服务
 */
public class BankStatementImportService {
    public static List<AcctBankStatement> distinguishFile(IBankStatementRecognizable bankStatementDistinguish, Supplier<List<BankStatementImportFileDataPage>> importDataPageProvider){
        // The provider is called once, so a reader-backed supplier parses the file a single time.
        List<BankStatementImportFileDataPage> importDataPages = importDataPageProvider.get();
        List<AcctBankStatement> acctBankStatements = new ArrayList<>(2);
        for(int i=0;i<importDataPages.size();i++){
            AcctBankStatement acctBankStatement = null;
            DynamicObject possibleBankAcct = null;
            try {
                // toDistinguish must run first because it creates the statement. The later steps
                // each work on the object returned by the step before, and toOrder may return a
                // different instance.
                acctBankStatement = bankStatementDistinguish.toDistinguish(importDataPages.get(i));
                possibleBankAcct = bankStatementDistinguish.toDistinguishBankAcct(importDataPages.get(i));
                acctBankStatement.setPossibleBankAccount(possibleBankAcct);
                acctBankStatement = bankStatementDistinguish.toOrder(acctBankStatement);
                // Success and its message are set before checkData. This is why the catch below
                // can tell whether the statement had already been marked successful.
                acctBankStatement.setSuccess(true);
                acctBankStatement.setResultMessage(ResManager.loadKDString("成功",
                        "BankStatementImportService_1", "fi-cas-formplugin"));

                //检查数据是否合规
                acctBankStatement = bankStatementDistinguish.checkData(acctBankStatement);
            }catch (Exception ex){
                // If the failure came after toDistinguish, the partly built statement is kept; one not
                // yet marked successful gets the failure's message. checkData throws only when the
                // last row has no balance (a file without a balance column), which leaves it as marked.
                if(acctBankStatement == null){
                    acctBankStatement = new AcctBankStatement();
                    acctBankStatement.setSuccess(false);
                    acctBankStatement.setResultMessage(ex.getMessage());
                } else if(!acctBankStatement.getSuccess()){
                    acctBankStatement.setResultMessage(ex.getMessage());
                }
            }
            // Gives callers of getDataRows an empty list instead of null. This also covers the
            // statements built in the catch.
            if(acctBankStatement.getDataRows() == null){
                acctBankStatement.setDataRows(new ArrayList<>(2));
            }
            // The names are set after the try block, so failed pages are still identified.
            // getQualifiedFileName needs fileName to be set.
            acctBankStatement.setFileName(importDataPages.get(i).getFileName());
            acctBankStatement.setDataPageName(importDataPages.get(i).getDataPageName());
            acctBankStatements.add(acctBankStatement);
        }



        return acctBankStatements;
    }

    /**
     * Sorts statements only if at least one has a recognized bank account; otherwise it returns
     * the input list unchanged.
     */
    private static List<AcctBankStatement> toOrder(List<AcctBankStatement> acctBankStatements) {
        TreeMap<String, AcctBankStatement> orderedAcctBankStatementMap = new TreeMap<>();

        //是否有数据项识别出银行账户，如果有，则按多重关键字(银行账号 + 文件名 + 首个切分日期 + 数据行数) 排序
        Boolean hasBankAccount = false;
        for (AcctBankStatement acctBankStatement : acctBankStatements){
            if(ObjectUtils.isNotEmpty(acctBankStatement.getPossibleBankAccount())){
                hasBankAccount = true;
            }

            String bankaccountnumber = "";
            DynamicObject possibleBankAccount = acctBankStatement.getPossibleBankAccount();
            if(ObjectUtils.isNotEmpty(possibleBankAccount)){
                bankaccountnumber = possibleBankAccount.getString("bankaccountnumber");
            }
            //依据“银行账号 + 文件名 + 首个切分日期 + 数据行数” 构造对账单对象的排序键。
            String fileName = "";
            if(ObjectUtils.isNotEmpty(acctBankStatement.getFileName())){
                fileName = acctBankStatement.getFileName();
            }
            String firstBizDate = acctBankStatement.getFirstBizDate();
            List<Map<String, Object>> dataRows = acctBankStatement.getDataRows();
            Integer dataRowCount = 0;
            if(ObjectUtils.isNotEmpty(dataRows)){
                dataRowCount = dataRows.size();
            }
            // A statement with account "123", file "a.xlsx" and no rows gets the key
            // "123|a.xlsx||0". Statements without an account start with "|" and so sort before any
            // account number. The TreeMap compares keys as text, so a row count of "10" sorts
            // before "9".
            String sortKey = bankaccountnumber + "|" + fileName + "|" +firstBizDate+ "|" +dataRowCount;
            orderedAcctBankStatementMap.put(sortKey, acctBankStatement);
        }

        //如果有数据项识别出银行账号，则依据orderedAcctBankStatementMap排序键来排序acctBankStatements
        if(hasBankAccount) {
            //排序键相同的对账单会相互覆盖，
            //因此，返回orderedAcctBankStatement的数量可能与acctBankStatements不一致。
            List<AcctBankStatement> orderedAcctBankStatement = new ArrayList<>(acctBankStatements.size());

            // Iteration follows the TreeMap's ascending key order, which gives the sorted result.
            for (Map.Entry<String, AcctBankStatement> acctBankStatementEntry : orderedAcctBankStatementMap.entrySet()){
                orderedAcctBankStatement.add(acctBankStatementEntry.getValue());
            }

            return orderedAcctBankStatement;
        }
        //均未识别出银行账号，则直接返回acctBankStatements.

        return acctBankStatements;
    }

}
