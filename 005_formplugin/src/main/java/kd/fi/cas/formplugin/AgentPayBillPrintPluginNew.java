/*
 * Fills print data for agent pay bills, acting only on the main data source named
 * cas_agentpaybill. For each printed bill it reloads payeetype, isencryption and currency to
 * derive extra print fields. payeetypelist gets the display name of the payee type, or the
 * localized "other" label. Each entry row then shows either masked amount and bank account, or the
 * decrypted amount cut to the currency's price precision.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;

public class AgentPayBillPrintPluginNew extends AbstractPrintPlugin {

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        List<DataRowSet> list = evt.getDataRowSets();
        // Starts at 2 and is overwritten by each bill that has a currency; a bill without a
        // currency reuses the value left by the previous bill.
        int scale = 2;

        // Other data sources, such as sub sources, pass through untouched.
        if (dataSource instanceof MainDataSource && "cas_agentpaybill".equals(dataSource.getDsName())) {
            for (DataRowSet d : list) {
                // 查询单据信息
                DynamicObject agentPayBill =  BusinessDataServiceHelper.loadSingle(d.getField("id").getValue(),
                        "cas_agentpaybill", "payeetype,isencryption,currency");
                String payeeType = agentPayBill.getString("payeetype");
                boolean isEncryption = agentPayBill.getBoolean("isencryption");
                DynamicObject currency = agentPayBill.getDynamicObject("currency");
                if(null != currency){
                    // priceprecision of the bill's currency sets how many decimals the decoded
                    // amounts keep.
                    scale = currency.getInt("priceprecision");
                }

                // 若收款人类型为其他,则打印"其他"兜底。
                if (!"other".equals(payeeType)) {
                    // Finds the combo item whose value equals the stored payee type and prints its
                    // display name; if no item matches, payeetypelist is not set for that row.
                    ItemClassTypeProp property = (ItemClassTypeProp) ((DynamicObjectType) agentPayBill.getDataEntityType()).getProperty("payeetype");
                    List<ValueMapItem> comboItems = property.getComboItems();
                    for (ValueMapItem item : comboItems) {
                        if (item.getValue().equals(payeeType)) {
                            d.put("payeetypelist", new TextField(item.getName().toString()));
                            break;
                        }
                    }
                } else {
                    d.put("payeetypelist", new TextField(ResManager.loadKDString("其他", "AgentPayBillPrintPlugin_0", "fi-cas-formplugin", new Object[0])));
                }

                // 代发工资流水--根据是否加密获取不同内容
                CollectionField entry = d.getCollectionField("entry");
                for (DataRowSet entryRow : entry.getValue()) {
                    // Encrypted bills print "**.**" for the amount, an empty currency sign and a
                    // masked form of the payee bank account from AccountBankHelper.
                    if (isEncryption) {
                        entryRow.put("e_encryptamount", new TextField("**.**"));
                        entryRow.put("currency.sign", new TextField(""));
                        //获取对方银行账号
                        Object value = entryRow.getField("payeeacctbank").getValue();
                        entryRow.put("payeeacctbank", new TextField(AccountBankHelper.getBankNumberEncryptDisplay(String.valueOf(value))));
                    } else {
                        //解密,并保留币别定义的小数位
                        Object value = entryRow.getField("e_encryptamount").getValue();
                        String amount = AgentPayBillHelper.decodeAmount(value.toString()).toString();
                        // Truncates rather than rounds, e.g. a decoded 12.349 with scale 2 prints
                        // as 12.34.
                        BigDecimal amountScale = new BigDecimal(amount).setScale(scale, RoundingMode.DOWN);
                        entryRow.put("e_encryptamount", new TextField(amountScale.toString()));
                    }
                }
            }
        }
    }

}
