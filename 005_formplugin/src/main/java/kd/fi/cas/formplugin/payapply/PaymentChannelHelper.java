/*
 * Sets the payment channel choices of one payment apply entry row and corrects the row's channel
 * to fit them. The list is built from the payer account's flags, cut down by the settlement type's
 * comma-separated channel range, and pushed into the combo control. The row's current value is
 * then checked against the final list.
 */
package kd.fi.cas.formplugin.payapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.cas.enums.PaymentChannelEnum;

/**
 * 付款申请分录：按结算方式与付款账号初始化收付渠道
 */
public class PaymentChannelHelper {

    /**
     * Offers the channels the payer account supports (counter always, online bank when opened,
     * bank interface when set up), limited to the settlement type's channel range. A row whose
     * channel falls outside them gets the settlement type's default when offered, else none.
     *
     * @param rowIndex     分录行
     * @param settleType   结算方式，为空时取分录行上的结算方式
     * @param payerAccBank 付款账号
     * @param view         视图
     */
    public static void initPaymentChannel(int rowIndex, DynamicObject settleType, DynamicObject payerAccBank, IFormView view) {
        IDataModel model = view.getModel();
        // With no settlement type passed, the row's own is used; it may still be null, which skips
        // the range and the default below.
        if (settleType == null) {
            settleType = (DynamicObject) model.getValue("entry_settlementtype", rowIndex);
        }
        List<ComboItem> comboItems = new ArrayList<>(3);
        comboItems.add(item(PaymentChannelEnum.COUNTER, "PaymentBillEdit_16"));
        if (payerAccBank != null && payerAccBank.getBoolean("isopenbank")) {
            comboItems.add(item(PaymentChannelEnum.ONLINEBANK, "PaymentBillEdit_17"));
        }
        if (payerAccBank != null && payerAccBank.getBoolean("issetbankinterface")) {
            comboItems.add(item(PaymentChannelEnum.BEI, "PaymentBillEdit_18"));
        }
        String defaultChannel = null;
        if (settleType != null) {
            String channelRange = settleType.getString("paymentchannel");
            if (StringUtils.isNotEmpty(channelRange)) {
                // Empty pieces from doubled or trailing commas are dropped. Items whose value is
                // not in the set are removed, so the counter item can go too and the list can end
                // up empty.
                Set<String> channels = Arrays.stream(channelRange.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
                comboItems.removeIf(i -> !channels.contains(i.getValue()));
            }
            defaultChannel = settleType.getString("defaultpaymentchannel");
        }
        Control control = view.getControl("entry_paymentchannel");
        // The list is set only when the control is a combo; the value check below runs either way.
        if (control instanceof ComboEdit) {
            ((ComboEdit) control).setComboItems(comboItems);
        }
        Object current = model.getValue("entry_paymentchannel", rowIndex);
        // Runs after the list is final, so a default outside the range or outside the account's
        // flags is never written.
        if (!offered(comboItems, current)) {
            model.setValue("entry_paymentchannel", offered(comboItems, defaultChannel) ? defaultChannel : null, rowIndex);
        }
    }

    private static boolean offered(List<ComboItem> comboItems, Object channel) {
        // Compared as strings, so a stored value that is not a string is matched by its toString.
        return channel != null && comboItems.stream().anyMatch(i -> i.getValue().equals(channel.toString()));
    }

    private static ComboItem item(PaymentChannelEnum channel, String resourceKey) {
        return new ComboItem(new LocaleString(ResManager.loadKDString(channel.getName(), resourceKey, "fi-cas-formplugin")), channel.getValue());
    }
}
