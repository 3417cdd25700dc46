/*
 * Shows the results of one automatic-matching run, lets the user confirm or cancel matches, and
 * pushes the still-unmatched detail records into bills. Every query is keyed by the custom
 * parameter thisOpnumber: initialize filters the list by it, afterCreateNewData loads the run's
 * rows, changeTitle and ruleORHandOp re-read them through loadAutoCalResult, and beforeClosed
 * deletes them. The custom parameter type ("pay", "notice" or anything else) chooses which
 * columns, labels and confirm button are shown. Results go back to the opening form through
 * returnDataToParent, after which the view closes.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.helper.ReceredWayHelper;
import kd.fi.cas.business.opservice.helper.LoadCalResultDataHelper;
import kd.fi.cas.enums.AutoMatchBillTypeEnum;
import kd.fi.cas.enums.MatchStatusEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 自动匹配结果确认插件
 */
public class EnterConfirmPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * 监听控件事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
        //给工具栏添加点击事件
        this.addItemClickListeners("advcontoolbarap");
        //给单据列表添加超链接点击事件
        BillList list = (BillList) this.getControl("billlistap");
        // Clicks on the list's hyperlink fields go to hyperLinkClick, which opens the linked bill.
        list.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();

        BillList list = (BillList) this.getControl("billlistap");
        // Sorting by id first keeps the entry rows of each result header next to each other in the
        // list.
        list.setOrderBy("id,number,rulename,entryentity.record asc");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String thisOpnumber = (String) formShowParameter.getCustomParam("thisOpnumber");
        QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
        // Only rows written for the current run are listed, so results from other runs stay
        // hidden.
        list.setFilter(numberFilter);

        // Column visibility is decided when the list builds its columns, before any data is shown.
        list.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                List<IListColumn> listColumns = args.getListColumns();
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                String type = (String) formShowParameter.getCustomParam("type");
                for (IListColumn column : listColumns) {
                    String key = column.getListFieldKey();
                    // For example, with type "pay" the columns amount and any key starting with
                    // rectype are hidden. With type "notice", or no type, payamount and the
                    // paytype columns are hidden instead.
                    if (("amount".equals(key) || key.startsWith("rectype")) && "pay".equals(type)) {
                        column.setVisible(0);
                    } else if (("payamount".equals(key) || key.startsWith("paytype")) && !"pay".equals(type)) {
                        column.setVisible(0);
                    }
                }
            }
        });
    }

    /**
     * 超链接点击事件
     *
     * @param event 事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Clicks on any other hyperlink field are ignored.
        if ("num".equals(fieldName)) {
            BillList list = (BillList) this.getControl("billlistap");
            int rowIndex = event.getRowIndex();
            //查看当前单据Id
            Object focusRowPkId = list.getFocusRowPkId();
            //根据当前单据id查询到的对象
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cas_autocalresult");
            //获取单据自动匹配记录明细
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
            //获取当前行对应的明细
            Object entryPkId = list.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();
            // Both keys are compared as strings, so a Long key and a key of another type with the
            // same text still match. get() assumes the selected entry belongs to the focused
            // header.
            DynamicObject bizDO = col.stream().filter(item -> String.valueOf(item.getPkValue()).equals(String.valueOf(entryPkId))).findFirst().get();
            //获取单据的id
            String billId = bizDO.getString("billid");
            // The form to open is worked out from the entry row itself, so one list can link to
            // bills of different types.
            String billFlag = LoadCalResultDataHelper.getBizBillType(bizDO);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(billFlag); //单据formid
            showParameter.setPkId(billId); //单据id
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //下面的事件不会关闭当前页面
            getView().showForm(showParameter);//打开单据

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //判断那些按钮不显示
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Exactly one confirm button stays visible: "pay" keeps paybtnok, "notice" keeps
        // noticebtnok, and any other value keeps btnok.
        String type = (String) formShowParameter.getCustomParam("type");
        if ("pay".equals(type)) {
            this.getView().setVisible(false, "btnok", "noticebtnok");
        } else if ("notice".equals(type)) {
            this.getView().setVisible(false, "btnok", "paybtnok");
        } else {
            this.getView().setVisible(false, "paybtnok", "noticebtnok");
        }
        String thisOpnumber = (String) formShowParameter.getCustomParam("thisOpnumber");
        //将自动匹配结果灌入本次的数据到记录列表
        LoadCalResultDataHelper.loadCalResultData(thisOpnumber);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The counts in the labels depend on the loaded rows, so they are computed only once data
        // is bound.
        changeTitle();
    }

    /**
     * 关闭页面
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String thisOpnumber = (String) formShowParameter.getCustomParam("thisOpnumber");
        // With no run number there is nothing to delete.
        if (!CasHelper.isEmpty(thisOpnumber)) {
            asynDelThisOpData(thisOpnumber);
        }
    }

    /**
     * 异步删除本次操作数据
     */
    public void asynDelThisOpData(Object thisOpnumber) {
        // The delete runs on a pool thread under the task name "delThisOpNumber", so closing the
        // form does not wait for it.
        ThreadPools.executeOnceIncludeRequestContext("delThisOpNumber", () -> {
            QFilter thisOpnumberFilter = new QFilter("number", "=", thisOpnumber);
            // All result headers of this run are removed, and their entry rows with them.
            DeleteServiceHelper.delete("cas_autocalresult", new QFilter[]{thisOpnumberFilter});
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Map<String, Object> returnData = new HashMap<>();
        switch (key) {
            case "btnok":// 按规则生成
                // Generates bills from the unmatched detail records. The call may itself return
                // data and close the view.
                ruleORHandOp();
                break;
            case "btncancel":// 关闭
                // An empty map tells the parent that nothing was generated.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // Batch size "0" is set on every operation started from this form, not only on the cases
        // below.
        op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "confirmmatch":// 确认匹配
            case "cancelmatch":// 取消匹配
                BillList list = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection rows = list.getSelectedRows();
                // The selected primary keys reach the operation as one comma-separated string; for
                // example, keys 101 and 102 become "101,102".
                op.getOption().setVariableValue("selectedRowsData", StringUtils.join(rows.getPrimaryKeyValues(), ","));
                break;
            case "paybtnok":
                // paybtnok generates the bills here, before its own operation runs, through the
                // same path as btnok.
                ruleORHandOp();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        BillList list = (BillList) this.getControl("billlistap");
        String key = evt.getOperateKey();
        if ("confirmmatch".equals(key)
                && evt.getOperationResult().isSuccess()) {// 确认匹配
            // The selection is cleared and the list reloaded so that rows whose match status
            // changed are redrawn. The label counts are then recomputed.
            list.clearSelection();
            list.refresh();
            changeTitle();
            this.getView().showSuccessNotification(ResManager.loadKDString("匹配成功。", "EnterConfirmPlugin_0", "fi-cas-formplugin", new Object[0]));
        } else if ("cancelmatch".equals(key)
                && evt.getOperationResult().isSuccess()) {// 取消匹配
            list.clearSelection();
            list.refresh();
            changeTitle();
            this.getView().showSuccessNotification(ResManager.loadKDString("取消匹配成功。", "EnterConfirmPlugin_1", "fi-cas-formplugin", new Object[0]));
        } else if ("noticebtnok".equals(key)
                && evt.getOperationResult().isSuccess()) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // noticeId, when the parent passed it, is a JSON set of ids. It is merged with the
            // unmatched detail ids of this run, and duplicates collapse in the set.
            String noticeIdStr = (String) formShowParameter.getCustomParams().get("noticeId");
            Set<Long> returnNoticeId = new HashSet<>(16);
            if (EmptyUtil.isNoEmpty(noticeIdStr)) {
                Set<Long> noticeId = ((Set<Long>) SerializationUtils.fromJsonString(noticeIdStr, Set.class));
                returnNoticeId.addAll(noticeId);
            }
            Pair<DynamicObjectCollection, Set<Long>> pair = getDetailIdsAndResult();
            if (pair != null) {
                Set<Long> detailIds = pair.getRight();
                returnNoticeId.addAll(detailIds);
            }
            Map<String, Object> returnData = new HashMap<>();
            // The parent reads the merged ids back as JSON under returnNoticeId.
            returnData.put("returnNoticeId", SerializationUtils.toJsonString(returnNoticeId));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    private void changeTitle() {
        //单据自动匹配结果列表提示
        Label selectedLabel = (Label) this.getControl("labelap");
        Label otherLabel = (Label) this.getControl("labelap1");
        Label matchedLabel = (Label) this.getControl("labelap3");
        Label nomatchLabel = (Label) this.getControl("labelap5");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String type = (String) formShowParameter.getCustomParam("type");
        String failIds = (String) formShowParameter.getCustomParam("failIds");
        // Nothing is updated when the run has no rows, so the labels keep their design-time text.
        DynamicObject[] objs = loadAutoCalResult();
        if (!CasHelper.isEmpty(objs) && objs.length > 0) {
            List<DynamicObject> entitys = Arrays.stream(objs).map(item -> item.getDynamicObjectCollection("entryentity")).flatMap(Collection::stream).collect(Collectors.toList());
            //可进行匹配的单据数量
            long size = entitys.stream().filter(item -> "0".equals(item.getString("record"))).map(item -> item.getString("billid")).distinct().count();
            // Assumes at least one entry whose record is not "0"; that record value is compared
            // with AutoMatchBillTypeEnum values to pick the end text and button caption.
            final String bizValue = entitys.stream().filter(v -> !"0".equals(v.getString("record"))).findFirst().get().getString("record");
            int count_matched = 0;
            int count_nomatch = 0;
            //按匹配状态计数
            for (DynamicObject obj : objs) {
                String matchStatus = obj.getString("matchstatus");
                // billid values are made distinct only within one header. For example, header A
                // (matched) with billids 1 and 1 adds 1 to matched. Header B (unmatched) with
                // billids 2 and 3 adds 2 to nomatch. A billid present in both headers is counted
                // in each.
                long entryDetailSize = obj.getDynamicObjectCollection("entryentity").stream().filter(item -> "0".equals(item.getString("record"))).map(item -> item.getString("billid")).distinct().count();
                if (ResultSaveAutoMatchStatus.AlMATCH.getValue().equals(matchStatus)) {
                    count_matched += entryDetailSize;
                } else if (ResultSaveAutoMatchStatus.UNMATCH.getValue().equals(matchStatus)) {
                    count_nomatch += entryDetailSize;
                }
            }
            String selectedSize = (String) formShowParameter.getCustomParam("selectedSize");
            String successIds = (String) formShowParameter.getCustomParam("successIds");
            // selectedSize, successIds and failIds come from the parent as text and are inserted
            // as they are, so each must already be a count.
            String selectedText = String.format(ResManager.loadKDString("所选的%1$s条记录中，%2$s条已生单成功，%3$s条失败", "EnterConfirmPlugin_2", "fi-cas-formplugin", new Object[0]) + "，", selectedSize, successIds, failIds);
            String otherText = String.format(ResManager.loadKDString("另外%s条可进行自动匹配", "EnterConfirmPlugin_3", "fi-cas-formplugin", new Object[0]) + "，", size);
            String matchedText = count_matched + "";
            String nomatchText = count_nomatch + "";
            selectedLabel.setText(selectedText);
            otherLabel.setText(otherText);
            matchedLabel.setText(matchedText);
            nomatchLabel.setText(nomatchText);

            if ("pay".equals(type)) {
                Label endLabel = (Label) this.getControl("labelap6");
                endLabel.setText(ResManager.loadKDString("条记录生成付款单。", "EnterConfirmPlugin_4", "fi-cas-formplugin", new Object[0]));
            } else if ("notice".equals(type)) {
                // Notice mode rewrites the first two labels. Here successIds is shown as the count
                // that can be auto-matched.
                selectedLabel.setText(ResManager.loadKDString("所选的%s条记录中，", "EnterConfirmPlugin_5", "fi-cas-formplugin", new Object[]{selectedSize}));
                otherLabel.setText(ResManager.loadKDString("%s条可进行自动匹配，", "EnterConfirmPlugin_6", "fi-cas-formplugin", new Object[]{successIds}));
                // For example, 2 unmatched rows plus failIds "3" shows 5, and this sum also
                // decides below whether the buttons are enabled.
                count_nomatch += Integer.parseInt(failIds);
                nomatchLabel.setText(count_nomatch + "");

                Label endLabel = (Label) this.getControl("labelap6");
                endLabel.setText(ResManager.loadKDString("条记录继续通知认领。", "EnterConfirmPlugin_7", "fi-cas-formplugin", new Object[0]));
            }
            // The same control as endLabel above. For transfer-up and transfer-down bills, the
            // text set here replaces the pay or notice text set above.
            Label endLabel = (Label) this.getControl("labelap6");
            // The caption changes go through the client proxy because they alter the button text
            // on the client page, not a model field.
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            if (AutoMatchBillTypeEnum.TRANSUP.getValue().equals(bizValue)) {
                endLabel.setText(ResManager.loadKDString("条记录生成上划单。", "EnterConfirmPlugin_8", "fi-cas-formplugin", new Object[0]));
                //修改按钮名称
                clientViewProxy.setFieldProperty("btnok", "text", ResManager.loadKDString("生成上划单", "EnterConfirmPlugin_10", "fi-cas-formplugin", new Object[0]));
            } else if (AutoMatchBillTypeEnum.TRANSDOWN.getValue().equals(bizValue)) {
                endLabel.setText(ResManager.loadKDString("条记录生成下拨单。", "EnterConfirmPlugin_9", "fi-cas-formplugin", new Object[0]));
                //修改按钮的名称为生成下拨单按钮
                clientViewProxy.setFieldProperty("paybtnok", "text", ResManager.loadKDString("生成下拨单", "EnterConfirmPlugin_11", "fi-cas-formplugin", new Object[0]));
            }
            //没有未匹配记录时按钮置灰
            getView().setEnable(count_nomatch > 0, "btnok", "paybtnok", "noticebtnok");
        }
    }

    /**
     * 更具来源判断是那种操作
     */
    private void ruleORHandOp() {
        Map<String, Object> returnData = new HashMap<>();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<Object> successPkIds = new ArrayList<>();

        // A null pair means the run has no result rows; nothing is executed and the view stays
        // open.
        Pair<DynamicObjectCollection, Set<Long>> pair = getDetailIdsAndResult();
        if (pair == null) {
            return;
        }
        // These are the billid values of record-"0" rows from headers whose status is
        // MatchStatusEnum.UNSMARTMATCH, not the ResultSaveAutoMatchStatus groups counted in
        // changeTitle.
        Set<Long> detailIds = pair.getRight();
        String opflag = (String) formShowParameter.getCustomParam("opflag");
        // opflag chooses how the detail records are marked afterwards: "rule" or "hand". Any other
        // value does nothing.
        if ("rule".equals(opflag)) {
            DynamicObjectCollection col = pair.getLeft();
            String operateFlag = "pushandsave";
            String detailEntityName = "bei_transdetail_cas";
            // The bill type is read only from the entries of the first loaded header, so that
            // header must hold a row whose record is not "0".
            final String bizValue = col.stream().filter(v -> !"0".equals(v.getString("record"))).findFirst().get().getString("record");
            // Receipt and transfer-up types run on the receipt claim detail, and payment-like and
            // transfer-down types run on the payment claim detail. Any other type keeps
            // bei_transdetail_cas.
            if (Arrays.asList(AutoMatchBillTypeEnum.RECBILL.getValue(),

                    AutoMatchBillTypeEnum.TRANSUP.getValue()).contains(bizValue)) {
                detailEntityName = "bei_intelrec";
            } else if (Arrays.asList(AutoMatchBillTypeEnum.PAYBILL.getValue(),
                    AutoMatchBillTypeEnum.AGENTPAYBILL.getValue(),
                    AutoMatchBillTypeEnum.TRANSDOWN.getValue(),
                    AutoMatchBillTypeEnum.TRANSHANDLEBILL.getValue()).contains(bizValue)) {
                detailEntityName = "bei_intelpay";
            }
            // Transfer-up and transfer-down use pushandsavefca instead of pushandsave, whichever
            // detail entity was chosen.
            if (Arrays.asList(AutoMatchBillTypeEnum.TRANSDOWN.getValue(), AutoMatchBillTypeEnum.TRANSUP.getValue()).contains(bizValue)) {
                //如果是下拨或者上划单，执行上下拨操作
                operateFlag = "pushandsavefca";
            }
            OperateOption create = OperateOption.create();
            // The run number is passed so that the operation can relate its work to this run's
            // results.
            create.setVariableValue("opnumber", (String) formShowParameter.getCustomParam("thisOpnumber"));
            //将本次操作记录的单据id放入集合
            Boolean errorFlag = Boolean.FALSE;
            final List<Object> succIdList = new ArrayList<>();
            final OperationResult result = new OperationResult();
            // Each id is executed separately, so one failing record does not stop the others.
            // succIdList grows with every success, and the same list stays set as the success
            // keys.
            for (final Long id : detailIds) {
                try {
                    OperateServiceHelper.execOperate(operateFlag, detailEntityName, new Object[]{id}, create);
                    succIdList.add(id);
                    result.setSuccess(true);
                    result.setSuccessPkIds(succIdList);
                } catch (Exception ee) {
                    errorFlag = Boolean.TRUE;
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setPkValue(id);
                    operateErrorInfo.setMessage(ee.getMessage());
                    result.addErrorInfo(operateErrorInfo);

                }
            }

            // With any failure the parent gets messages and counts. For example, ids {11,12,13}
            // where 12 throws gives totalCount 3, successCount 2 and one message.
            if (errorFlag) {
                result.setBillCount(detailIds.size());
                Map<String, Object> returnDataMap = new HashMap<>();
                List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
                List<String> allErrorInfoList = new ArrayList<>(allErrorInfo.size());
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    allErrorInfoList.add(operateErrorInfo.getMessage());
                }
                returnDataMap.put("allErrorInfoList", allErrorInfoList);
                returnDataMap.put("totalCount", result.getBillCount());
                returnDataMap.put("successCount", result.getSuccessPkIds().size());
                returnData.put("operateResultMap", returnDataMap);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            } else {
                // 将单据的收付款方式设置为规则
                ReceredWayHelper.setReceredWay(detailIds.toArray(), ReceredWayEnum.RULE.getValue());
            }
            // When some ids succeed and some fail, this block runs too, and it returns the same
            // map, now also holding successPkIds and bizValue.
            if (result != null && result.isSuccess()) {
                successPkIds.addAll(result.getSuccessPkIds());
                returnData.put("successPkIds", successPkIds);
                // The parent gets the business type mapped from the record code, not the raw code.
                returnData.put("bizValue", AutoMatchBillTypeEnum.getByValue(bizValue).getBizType());
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        } else if ("hand".equals(opflag)) {
            DynamicObjectCollection col = pair.getLeft();
            String operateFlag = "pushandsave";
            String detailEntityName = "bei_transdetail_cas";
            // The bill type again comes from the first header's entries, with the same choice of
            // entity and operation as the rule branch.
            final String bizValue = col.stream().filter(v -> !"0".equals(v.getString("record"))).findFirst().get().getString("record");
            if (Arrays.asList(AutoMatchBillTypeEnum.RECBILL.getValue(),
                    AutoMatchBillTypeEnum.TRANSUP.getValue()).contains(bizValue)) {
                //如果是收款或上划类型，则使用收款认领明细
                detailEntityName = "bei_intelrec";
            } else if (Arrays.asList(AutoMatchBillTypeEnum.PAYBILL.getValue(),
                    AutoMatchBillTypeEnum.AGENTPAYBILL.getValue(),
                    AutoMatchBillTypeEnum.TRANSDOWN.getValue(),
                    AutoMatchBillTypeEnum.TRANSHANDLEBILL.getValue()).contains(bizValue)) {
                //如果是付款类或下拨类型，则使用付款认领明细
                detailEntityName = "bei_intelpay";
            }

            if (Arrays.asList(AutoMatchBillTypeEnum.TRANSDOWN.getValue(), AutoMatchBillTypeEnum.TRANSUP.getValue()).contains(bizValue)) {
                //如果是下拨或者上划单，执行上下拨操作
                operateFlag = "pushandsavefca";
            }

            String handparam = (String) formShowParameter.getCustomParam("handparam");
            OperateOption create = OperateOption.create();
            // The parent's handparam text is handed to each operation under returnDataByOpHand; it
            // is the only option the rule branch does not set.
            create.setVariableValue("returnDataByOpHand", handparam);
            create.setVariableValue("opnumber", (String) formShowParameter.getCustomParam("thisOpnumber"));
            //将本次操作记录的单据id放入集合
            Boolean errorFlag = Boolean.FALSE;
            final List<Object> succIdList = new ArrayList<>();
            final OperationResult result = new OperationResult();
            for (final Long id : detailIds) {
                try {
                    OperateServiceHelper.execOperate(operateFlag, detailEntityName, new Object[]{id}, create);
                    succIdList.add(id);
                    result.setSuccess(true);
                    result.setSuccessPkIds(succIdList);
                } catch (Exception ee) {
                    errorFlag = Boolean.TRUE;
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setPkValue(id);
                    operateErrorInfo.setMessage(ee.getMessage());
                    result.addErrorInfo(operateErrorInfo);

                }
            }
            // The failure report has the same shape as in the rule branch: messages, total ids and
            // succeeded ids.
            if (errorFlag) {
                result.setBillCount(detailIds.size());
                Map<String, Object> returnDataMap = new HashMap<>();
                List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
                List<String> allErrorInfoList = new ArrayList<>(allErrorInfo.size());
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    allErrorInfoList.add(operateErrorInfo.getMessage());
                }
                returnDataMap.put("allErrorInfoList", allErrorInfoList);
                returnDataMap.put("totalCount", result.getBillCount());
                returnDataMap.put("successCount", result.getSuccessPkIds().size());
                returnData.put("operateResultMap", returnDataMap);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            } else {
                // 将单据的收付款方式设置为手工处理
                ReceredWayHelper.setReceredWay(detailIds.toArray(), ReceredWayEnum.HAND.getValue());
            }
            // After a partial failure this also runs, so the parent receives the success keys
            // alongside the error report.
            if (result.isSuccess()) {
                successPkIds.addAll(result.getSuccessPkIds());
                returnData.put("successPkIds", successPkIds);
                returnData.put("bizValue", AutoMatchBillTypeEnum.getByValue(bizValue).getBizType());
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    /**
     * 获取未智能匹配记录的明细id及记录明细
     */
    private Pair<DynamicObjectCollection, Set<Long>> getDetailIdsAndResult() {
        // The rows are read fresh each time, so the ids reflect any matches confirmed or cancelled
        // since the form opened.
        DynamicObject[] resultArr = loadAutoCalResult();
        if (!CasHelper.isEmpty(resultArr) && resultArr.length > 0) {
            //明细id集合
            Set<Long> detailIds = new HashSet<>();
            for (DynamicObject obj : resultArr) {
                String matchStatus = obj.getString("matchstatus");
                //将未进行智能匹配的数据灌入集合
                if (MatchStatusEnum.UNSMARTMATCH.getValue().equals(matchStatus)) {
                    DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
                    //状态是未自动匹配的记录明细
                    Set<Long> ids = col.stream().filter(item -> "0".equals(item.getString("record"))).map(item -> item.getLong("billid")).collect(Collectors.toSet());
                    detailIds.addAll(ids);
                }
            }
            // The left side holds only the first header's entries; callers use it just to find the
            // bill type.
            return Pair.of(resultArr[0].getDynamicObjectCollection("entryentity"), detailIds);
        }
        return null;
    }

    private DynamicObject[] loadAutoCalResult() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String thisOpnumber = (String) formShowParameter.getCustomParam("thisOpnumber");
        QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
        //单据自动匹配结果列表
        return BusinessDataServiceHelper.load("cas_autocalresult",
                "id,matchstatus,entryentity,entryentity.billid,entryentity.record", new QFilter[]{numberFilter});
    }

}
