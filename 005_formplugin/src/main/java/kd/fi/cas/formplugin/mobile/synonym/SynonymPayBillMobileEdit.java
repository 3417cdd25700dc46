/*
 * Mobile edit plugin for the payment bill. After the inherited before-bind handling, it hides the
 * pay-info detail and draft-info panels.
 */
package kd.fi.cas.formplugin.mobile.synonym;

import java.util.EventObject;

import kd.fi.cas.formplugin.mobile.AbstractMobilePlugin;

/**
 * <br> <b>description: </b><br> [ 简述：付款单移动端编辑界面 ]
 *
 */
public class SynonymPayBillMobileEdit extends AbstractMobilePlugin {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getView().setVisible(false, "flex_payinfodetail");
        getView().setVisible(false, "flex_draftinfo");

    }

}
