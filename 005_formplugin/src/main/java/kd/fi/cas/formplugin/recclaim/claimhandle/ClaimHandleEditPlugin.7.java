package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimHandleEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    private static Log logger = LogFactory.getLog(ClaimHandleEditPlugin.class);

    /**
     * 导入数据
     * @param returnData
     */
    private void entryImportDataHandler(Map<String, Object> returnData) {
        // Only cover mode clears existing entries. Otherwise the imported rows are appended.
        Object imptMethod = returnData.get("imptmethod");//导入覆盖才删除数据
        if (imptMethod != null && "cover".equals(imptMethod)) {
            getModel().deleteEntryData("entryentity");
        }
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        String businessType = (String) getModel().getValue("businesstype");
        // Defaults to true, so only receipt business types can lock e_receivingtype on existing
        // rows.
        Boolean multiType = true;
        if (Arrays.asList(BusinessTypeEnum.REC.getName(), BusinessTypeEnum.REC.getValue(), BusinessTypeEnum.RECTICKET.getName(), BusinessTypeEnum.RECTICKET.getValue()).contains(businessType)) {
            multiType = (Boolean) this.getModel().getValue("multireceivingtype");
        }

        //删除没有有效数据的分录行
        if (entryentity != null && entryentity.size() > 0) {
            Boolean flag = true;
            Set<String> claimbillFields = EntityPropertyHelper.getEntryPropertys("cas_claimbill", "entryentity");
            // Walks backwards so that deleting row i does not shift the indices of rows not yet
            // checked.
            for (int i = entryentity.size() - 1; i >= 0; i--) {
                for (String claimbillField : claimbillFields) {
                    Object filedValue = entryentity.get(i).get(claimbillField);
                    // A row counts as empty when every field is null, "", "0", "0.00" or a zero
                    // BigDecimal. e_settleorg, e_receivingtype and claimcomtrol are ignored, so a
                    // row holding only these is still deleted.
                    if (!(null == filedValue || "".equals(filedValue) || "0".equals(String.valueOf(filedValue)) || "0.00".equals(String.valueOf(filedValue)) ||
                            "e_settleorg".equals(claimbillField) || "e_receivingtype".equals(claimbillField) || "claimcomtrol".equals(claimbillField) ||
                            (filedValue instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) filedValue) == 0))) {
                        flag = false;
                        break;
                    }
                }
                if(flag) {
                    getModel().deleteEntryRow("entryentity", i);
                    getView().updateView("entryentity");
                }else {
                    // Resets the marker for the next row, because the break above left it false.
                    flag = true;
                }
            }
        }

        entryentity = getModel().getEntryEntity("entryentity");

        // When multiple receiving types are off, e_receivingtype on existing rows is locked to
        // match the rows created below.
        for (int i = 0; i < entryentity.size(); i++) {
            if (!multiType) {
                getView().setEnable(false, i, new String[]{"e_receivingtype"});
            }
        }

        //得到导入的数据
        List<Map<String, String>> rowDatas = (List)returnData.get("rowDatas");
        StringBuilder errorInfo = new StringBuilder();

        // Rows are filled between beginInit and endInit. Each row has its own try/catch, so one
        // bad row cannot keep endInit from running.
        getModel().beginInit();

        for (int rowNum =0; rowNum < rowDatas.size(); rowNum ++) {
            //按照一行一行处理
            Map<String, String> row = rowDatas.get(rowNum);
            // The row is created before any cell is parsed. Every failure path must delete it
            // again, or a half-filled row stays in the grid.
            int rowIndex = getModel().createNewEntryRow("entryentity");
            //分录预设值
            //收付款类型
            if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
                Boolean multiPaymentType = (Boolean) this.getModel().getValue("multipaymenttype");
                // With a single payment type, every row takes the header paytype and cannot change
                // it.
                if (!multiPaymentType) {
                    DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype");
                    getModel().setValue("e_paymenttype", payType, rowIndex);
                    getView().setEnable(false, rowIndex, new String[]{"e_paymenttype"});
                }
            } else {
                Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
                if (!multiReceivingType) {
                    DynamicObject recType = (DynamicObject) this.getModel().getValue("recpaytype");
                    getModel().setValue("e_receivingtype", recType, rowIndex);
                    getView().setEnable(false, rowIndex, new String[]{"e_receivingtype"});
                }
                // The type is read back from the row, so the fund flow default also applies when
                // the type came from the header just above.
                DynamicObject eReceivingType = getModel().getEntryRowEntity("entryentity", rowIndex).getDynamicObject("e_receivingtype");
                if (eReceivingType != null) {
                    DynamicObject defaultFundFlow = eReceivingType.getDynamicObject("fundflowitem");
                    getModel().setValue("e_fundflowitem", defaultFundFlow == null ? null : defaultFundFlow.getLong("id"), rowIndex);
                }
            }
            try {
                for (Map.Entry<String, String> r : row.entrySet()) {
                    String key = r.getKey();
                    String value = r.getValue();
                    // Blank cells are skipped, so preset values on the new row are kept.
                    if (value == null || "".equals(value.trim())) {
                        //有可能出现空的情况
                        continue;
                    }
                    IDataEntityProperty property = null;
                    // Keys take four forms: "f.number", "f.name", "f.other" or a plain "f". The
                    // property is always looked up by the part before the dot.
                    if (key.contains(".number")) {//赋number值的情况
                        String keyNum = key.replace(".number", "");
                        property = getModel().getProperty(keyNum);
                    }else if(key.contains(".name")) {//赋name值的情况
                        String keyName = key.replace(".name", "");
                        property = getModel().getProperty(keyName);
                    } else if (key.contains(".")) {//赋基础资料特定字段的值
                        String keyName = key.substring(0, key.indexOf("."));
                        property = getModel().getProperty(keyName);
                    } else {//特定字段赋值的情况
                        property = getModel().getProperty(key);
                    }
                    if (property == null) {
                        continue;
                    }
                    //处理长度超出最大值的文本字段
                    if("e_remark".equals(key)){
                        TextAreaProp text = new TextAreaProp();
                        if(property instanceof TextAreaProp){
                            text = (TextAreaProp)property;
                        }
                        // Text over the limit is cut down and noted, but the row is kept. For
                        // example, with a limit of 255, a 300-character remark keeps its first 255
                        // characters.
                        if(text.getMaxLenth() > 0 && value != null && value.length() > text.getMaxLenth()){
                            value = value.substring(0, text.getMaxLenth());
                            String agentPayBillEdit_16 = String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段数据超出最大限制, 已截取有效部分!","ClaimHandleEditPlugin_10","fi-cas-formplugin",new Object[0]), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                            errorInfo.append(agentPayBillEdit_16);
                        }
                    }
                    if (property instanceof AmountProp || property instanceof DecimalProp) {
                        BigDecimal amount = BigDecimal.ZERO;
                        try {
                            amount = new BigDecimal(value);
                            getModel().setValue(key, amount, rowIndex);
                            if ("e_receivableamt".equals(key)) {
                                //计算实收金额
                                BigDecimal receivableamt = new BigDecimal(row.get("e_receivableamt"));
                                String e_discountamt = row.get("e_discountamt");
                                String e_fee = row.get("e_fee");
                                BigDecimal discountamt = BigDecimal.ZERO;
                                BigDecimal fee = BigDecimal.ZERO;
                                if (!(e_discountamt == null || "".equals(e_discountamt))) {
                                    discountamt = new BigDecimal(e_discountamt);
                                }
                                if (!(e_fee == null || "".equals(e_fee))) {
                                    fee = new BigDecimal(e_fee);
                                }
                                // e_actamt = receivable - discount - fee, read from the raw cells
                                // rather than the model. For example, 1000 - 20 - 5 gives 975, in
                                // whatever order the columns arrive. A non-numeric discount or fee
                                // throws here, and the catch below deletes the row.
                                getModel().setValue("e_actamt", receivableamt.subtract(discountamt).subtract(fee), rowIndex);
                            }
                            continue;
                        } catch (Exception e) {
                            // A parse failure drops the whole row, not just the field, and then
                            // ends at the break below.
                            getModel().deleteEntryRow("entryentity", rowIndex);
                            String agentPayBillEdit_18 = String.format(ResManager.loadKDString("第%1$s行：%2$s字段，输入数据格式有误。","ClaimHandleEditPlugin_6","fi-cas-formplugin",new Object[0]), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                            errorInfo.append(agentPayBillEdit_18);
                        }
                    } else if (property instanceof BasedataProp) {
                        if (row.get(key) == null) {
                            continue;
                        }
                        String enity = null;
                        String name = "name";
                        String number = "number";
                        String enable = "enable";
                        // This is the value the enable field must match. Most entities need enable
                        // = true, but bd_operator is filtered on invalid = false, so only active
                        // records are found.
                        Boolean flag = true;
                        //特殊字段的赋值
                        switch (key) {
                            case "e_settleorg.name":
                            case "e_settleorg.number":
                                enity = "bos_org";
                                break;
                            case "e_itemname.name":
                            case "e_itemname.number":
                                enity = "bos_assistantdata_detail";
                                break;
                            case "e_material.name":
                            case "e_material.number":
                                enity = "bd_material";
                                break;
                            case "e_project.name":
                            case "e_project.number":
                                enity = "bd_project";
                                break;
                            case "e_fundflowitem.name":
                            case "e_fundflowitem.number":
                                enity = "cas_fundflowitem";
                                break;
                            case "e_saleman.name":
                            case "e_saleman.number":
                            case "e_saleman.operatornumber":
                            case "e_saleman.operatorname":
                                enity = "bd_operator";
                                name = "operatorname";
                                number = "operatornumber";
                                enable = "invalid";
                                flag = false;
                                break;
                            default:
                                break;
                        }
                        // A subclass returns true to fill this base data field itself, which skips
                        // the built-in lookup below. This runs after the switch, so it sees the
                        // same key.
                        if (CustomSetBaseData(key, rowIndex)) {
                            continue;
                        }
                        DynamicObject payeeNameDyms = null;
                        if (enity != null) {
                            // Number and operatornumber keys query the number field, and all other
                            // keys query the name field.
                            if (key.contains(".number") || key.contains(".operatornumber")) { //根据number查询
                                payeeNameDyms = BusinessDataServiceHelper.loadSingle(enity, "id," + number + ',' + name, new QFilter[]{new QFilter(number, "=", value), new QFilter(enable, "=", flag)});
                            } else {//根据名称查询
                                payeeNameDyms = BusinessDataServiceHelper.loadSingle(enity, "id," + number + ',' + name, new QFilter[]{new QFilter(name, "=", value), new QFilter(enable, "=", flag)});
                            }
                            if (payeeNameDyms != null) {
                                if (key.contains(".number") || key.contains(".operatornumber")) {
                                    String fileName = key.contains(".number") ? key.replace(".number", "") : key.replace(".operatornumber", "");
                                    getModel().setValue(fileName, payeeNameDyms.getPkValue(), rowIndex);
                                } else {
                                    String fileName = key.contains(".name") ? key.replace(".name", "") : key.replace(".operatorname", "");
                                    getModel().setValue(fileName, payeeNameDyms.getPkValue(), rowIndex);
                                }
                                continue;
                            } else {
                                errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段,未找到对应的数据,请检查。\n","ClaimHandleEditPlugin_16","fi-cas-formplugin",new Object[0]), row.get("excelrow"), key));
                                getModel().deleteEntryRow("entryentity", rowIndex);
                            }
                        } else {//其他基础资料按导入列指定的字段查询
                            // Item class fields are left unset by this loop.
                            if (property instanceof ItemClassProp) {
                                continue;
                            }
                            enity = ((BasedataProp) property).getBaseEntityId();
                            // A key without a dot leaves payeeNameDyms null, so the row is
                            // reported as not found and deleted.
                            if (key.contains(".")) {
                                int i = key.indexOf(".");
                                String fileName = key.substring(i + 1);
                                // The part of the key after the dot names the field to match. For
                                // example, a key "f.code" filters on field code of f's base
                                // entity.
                                payeeNameDyms = BusinessDataServiceHelper.loadSingle(enity, "id," + number + ',' + name, new QFilter[]{new QFilter(fileName, "=", value), new QFilter(enable, "=", flag)});
                            }

                            if (payeeNameDyms != null) {
                                if (key.contains(".")) {
                                    String fileName = key.substring(0, key.indexOf("."));
                                    getModel().setValue(fileName, payeeNameDyms.getPkValue(), rowIndex);
                                }
                                continue;
                            } else {
                                errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段,未找到对应的数据,请检查。\n","ClaimHandleEditPlugin_16","fi-cas-formplugin",new Object[0]), row.get("excelrow"), key));
                                getModel().deleteEntryRow("entryentity", rowIndex);
                            }
                        }
                    } else if (property instanceof ItemClassTypeProp) {
                        //核心单据类型单独处理，这里只需要处理两个核心单据字段
                        continue;
                    } else if ("e_corebillno".equals(key) || "e_corebilltype".equals(key)) {
                        String e_corebilltype = row.get("e_corebilltype");
                        if (e_corebilltype == null || "".equals(e_corebilltype)) {
                            errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行:若需要导入核心单据编号,请先填写核心单据类型\n","ClaimHandleEditPlugin_17","fi-cas-formplugin",new Object[0]), row.get("excelrow")));
                            getModel().deleteEntryRow("entryentity", rowIndex);
                        } else {
                            // Maps the imported display name to an entity id. A value not listed
                            // is used unchanged as the entity to query.
                            switch (e_corebilltype) {
                                case "财务应收单":
                                    e_corebilltype = "ar_finarbill";
                                    break;
                                case "销售订单":
                                    e_corebilltype = "sm_salorder";
                                    break;
                                case "销售合同":
                                    e_corebilltype = "conm_salcontract";
                                    break;
                                case "付款单":
                                    e_corebilltype = "cas_paybill";
                                    break;
                                case "总账报账单":
                                    e_corebilltype = "fr_glreim_bill";
                                    break;
                                case "总账收款单":
                                    e_corebilltype = "fr_glreim_recbill";
                                    break;
                            }
                            // The type column stores the mapped id. The number column looks up the
                            // bill by billno and also sets e_corebillid and e_corebillnoinput.
                            if ("e_corebilltype".equals(key)) {
                                getModel().setValue(key, e_corebilltype, rowIndex);
                            } else {
                                DynamicObject corebill = BusinessDataServiceHelper.loadSingle(e_corebilltype, "id", new QFilter[]{new QFilter("billno", "=", value)});
                                if (corebill != null) {
                                    getModel().setValue("e_corebillid", corebill.getPkValue(), rowIndex);
                                    getModel().setValue(key, value, rowIndex);
                                    getModel().setValue("e_corebillnoinput",value, rowIndex);
                                    continue;
                                } else {
                                    errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行: 不存在核心单据类型为 %2$s, 核心单据编号为 %3$s 的数据,请检查。\n","ClaimHandleEditPlugin_18","fi-cas-formplugin",new Object[0]), row.get("excelrow"), row.get("e_corebilltype"), value));
                                    getModel().deleteEntryRow("entryentity", rowIndex);
                                }
                            }
                        }
                    } else {
                        getModel().setValue(key, value, rowIndex);
                        continue;
                    }
                    // Reached only when a field failed and its row was already deleted. It stops
                    // reading the rest of that row's columns, so nothing more is written to a row
                    // index that no longer belongs to it.
                    break;
                }
                // Runs after every column, so a subclass sees the values already set on the row.
                CustomSetEntryValue(row, rowIndex);
            } catch (KDBizException bizExp) {
                getModel().deleteEntryRow("entryentity", rowIndex);
                String agentPayBillEdit_20 = String.format(ResManager.loadKDString("第%1$s行：%2$s。","ClaimHandleEditPlugin_7","fi-cas-formplugin",new Object[0]), row.get("excelrow"),bizExp.getMessage());
                errorInfo.append(agentPayBillEdit_20);
                logger.info("EntryImport >> data >> {}",bizExp);
            } catch (Exception e) {
                getModel().deleteEntryRow("entryentity", rowIndex);
                String agentPayBillEdit_20 = String.format(ResManager.loadKDString("第%1$s行：%2$s。","ClaimHandleEditPlugin_7","fi-cas-formplugin",new Object[0]), row.get("excelrow"),e.getMessage());
                errorInfo.append(agentPayBillEdit_20);
                logger.error("EntryImport >> data >> ", e);
            }
        }
        getModel().endInit();
        getView().updateView("entryentity");

        // The summary is shown only if at least one row produced a message.
        if(!("").equals(errorInfo.toString())){
            getView().showMessage(ResManager.loadKDString("部分数据导入异常。请点击“展示详情”查看。","ClaimHandleEditPlugin_8","fi-cas-formplugin",new Object[0]),errorInfo.toString(), MessageTypes.Default);
        }
    }

    /**
     * 自定义赋值公共基础资料信息，在实现类中实现，无需在此调取基础资料
     * @return 处理为true，无需后续处理，未处理为false
     * 入参：导入的行数和导入key值
     */
    public boolean CustomSetBaseData(String key, int rowIndex) {
        // By default nothing is handled, so the built-in lookup always runs.
        return false;
    }

    /**
     * 自定义Entry录入信息，在实现类中实现
     * 入参：导入的该条行数据和行索引
     */
    public void CustomSetEntryValue(Map<String, String> row, int rowIndex) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // This handles a failed operation.
        if (!EmptyUtil.isEmpty(operationResult) && !operationResult.isSuccess()) {
            // For these operations, stop when no claim center bill has billno equal to claimno.
            if("save".equals(operateKey) || "submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey) || "unsubmitaudit".equals(operateKey)) {
                String claimno = (String) this.getModel().getValue("claimno");
                QFilter billnoQf = new QFilter("billno", "=", claimno);
                DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id", new QFilter[]{billnoQf});
                if (EmptyUtil.isEmpty(bills) || bills.length < 1) {
                    // 认领单未关联认领中心单据
                    return;
                }
            }
            //查询认领单据中心是否已经合并，已合并时将流水重新组装到分录中
            Object sourceid = this.getModel().getValue("sourceid");
            if (sourceid != null && !"".equals(sourceid)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(sourceid, "cas_claimcenterbill");
                String mergestatus = dynamicObject.getString("mergestatus");
                // Merged center bills have their flows rebuilt into the entries. Otherwise the
                // flow and invoice tabs are hidden.
                if (MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)) {
                    this.getDataToEntry();
                }
                else {
                    //隐藏认领流水信息
                    this.getView().setVisible(false, new String[]{"detailentry"});
                    //隐藏开票信息
                    this.getView().setVisible(false, new String[]{"ticketdetail"});
                }
            }
        }
        else {
            if ("copyentryrow".equals(operateKey)) {
                EntryGrid entry = this.getControl("entryentity");
                // copyentryrow with no row selected only shows a tip.
                if (entry.getSelectRows().length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中要操作的行。","ClaimHandleEditPlugin_9","fi-cas-formplugin",new Object[0]));
                }
            }else if ("save".equals(operateKey) || "submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey) || "unsubmitaudit".equals(operateKey)){
                getDataToEntry();//重新加载分录数据
                this.refreshNoticeBillInfo();//重新加载关联收款信息页签数据
                // Clears the changed flag after reloading, so the reloaded entries are not treated
                // as unsaved edits.
                this.getModel().setDataChanged(Boolean.FALSE);
            }
        }
    }

}
