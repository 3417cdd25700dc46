/*
 * Fills the journalfiled and statementfiled text fields of the bank reconciliation parameter page
 * by letting the user pick a field from the bank journal or bank statement entity. A click builds
 * a property tree for the matching entity and opens botp_selectfield modally. The entity number is
 * used as the callback action id, and closedCallBack uses that id to choose which field receives
 * the returned string.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行对账参数修改页面插件
 *
 */
public class StatementToJournalEdit extends BillEditPlugin {
    private static final String JOURNALFILED = "journalfiled";
    private static final String STATEMENTFILED = "statementfiled";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] { JOURNALFILED,STATEMENTFILED });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String ctrlName = source.getKey();
        //银行日记帐字段
        if (JOURNALFILED.equals(ctrlName) ) {
            // The entity number passed here becomes the callback action id checked in
            // closedCallBack, so the two must match.
            showFieldForm("cas_bankjournal");
        }
        //银行对账单字段
        else if (STATEMENTFILED.equals(ctrlName) ) {
            showFieldForm("cas_bankstatement");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String sourceFldKey = closedCallBackEvent.getActionId();
        if ("cas_bankjournal".equals(sourceFldKey) ) {
            //银行日记帐字段
            updateModelValue(JOURNALFILED, closedCallBackEvent);
        }
        else if ("cas_bankstatement".equals(sourceFldKey) ) {
            //银行对账单字段
            updateModelValue(STATEMENTFILED, closedCallBackEvent);
        }
    }

    private void updateModelValue(String ctrlName, ClosedCallBackEvent event) {
        // 获取返回值，返回值只可能是字符串类型
        Object obj = event.getReturnData();
        // Cancelling or closing without a choice returns empty data, and the existing field value
        // is kept.
        if (EmptyUtil.isEmpty(obj)) {
            return;
        }
        getModel().setValue(ctrlName, (String)obj);
    }

    /**
     * 打开指定实体的字段选择页面
     * @param entityType 实体类型
     */
    private void showFieldForm(String entityType){
        MainEntityType MainType = EntityMetadataCache.getDataEntityType(entityType);
        // 构建字段树
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(MainType, buildOption());
        showSelectFieldForm(treeNode, entityType);
    }

    /**
     * The tree offers only decimal, text, big-integer and date properties of the header. It leaves
     * out base-data primary keys, base-data reference properties and child entities.
     */
    private PropTreeBuildOption buildOption(){
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.addMatchedClassTypes(DecimalProp.class);
        option.setIncludeBDPropPK(false);
        option.setIncludeBDRefProp(false);
        option.setIncludeChildEntity(false);
        option.addMatchedClassTypes(TextProp.class);
        option.addMatchedClassTypes(BigIntProp.class);
        option.addMatchedClassTypes(DateProp.class);

        return option;
    }

    /**
     * 根据参数打开botp_selectfield页面
     *
     * @param srcBillNode   右侧树节点
     * @param sourceCtrlKey 来源控件
     */
    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        // The tree is passed to the selector as a JSON string in the treenodes custom parameter.
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }
}
