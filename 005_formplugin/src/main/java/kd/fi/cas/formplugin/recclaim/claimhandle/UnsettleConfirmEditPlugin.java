/*
 * Confirmation dialog opened from the claim list's change check. afterBindData shows either the
 * change section or the reject section, depending on the "operation" parameter. OK turns the
 * "unSetBillSet" parameter into distinct Long ids, passes them to the ar service
 * ArUniversalUnSettleService.canCelUnSettle, and closes the dialog; cancel only closes it.
 */
package kd.fi.cas.formplugin.recclaim.claimhandle;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 反结算确认弹窗，点击确定之后，反结算单据
 */
public class UnsettleConfirmEditPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static Log logger = LogFactory.getLog(UnsettleConfirmEditPlugin.class);

    @Override
    public void initialize() {
        // Registering both keys here is what routes their clicks to click().
        addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String operation = (String) getView().getFormShowParameter().getCustomParam("operation");
        // Any other value, including a missing parameter, shows the reject section instead.
        if ("change".equals(operation)) {
            this.getView().setVisible(Boolean.TRUE, "changeinfocontainer");
            this.getView().setVisible(Boolean.FALSE, "rejectinfocontainer");
        } else {
            this.getView().setVisible(Boolean.FALSE, "changeinfocontainer");
            this.getView().setVisible(Boolean.TRUE, "rejectinfocontainer");
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // Keys are lowercased with an English locale before matching the lowercase constants;
        // clicks from any other key do nothing.
        switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
            case KEY_BTNOK:
                this.doOk();
                break;
            case KEY_BTNCANCEL:
                getView().close();
                break;
        }
    }

    /**
     * 反结算单据前台方法
     */
    private void doOk() {
        /**
         * 结算单集合
         */
        JSONArray unsettleBillArr = (JSONArray) this.getView().getFormShowParameter().getCustomParam("unSetBillSet");
        // The set removes duplicates, so items 1, "1" and 2 become {1, 2}; empty items are
        // skipped.
        Set<Long> unSetBillSet = new HashSet<Long>(10);
        if (EmptyUtil.isNoEmpty(unsettleBillArr)) {
            for (Object item : unsettleBillArr) {
                if (EmptyUtil.isNoEmpty(item)) {
                    unSetBillSet.add(Long.valueOf(item.toString()));
                }
            }
        }
        // With no ids the service call is skipped, but the dialog still closes.
        if (unSetBillSet.size() > 0) {
            List<Long> billIdList = new ArrayList<Long>(unSetBillSet.size());
            billIdList.addAll(unSetBillSet);
            logger.info("UnsettleConfirmEditPlugin unSetBillSet:{}", unSetBillSet);
            // All ids go as one List argument, the service's return value is not read, and the
            // dialog closes afterwards.
            DispatchServiceHelper.invokeBizService("fi", "ar", "ArUniversalUnSettleService", "canCelUnSettle", new Object[]{billIdList});
        }
        getView().close();
    }
}
