/*
 * Collects string keys for a claim confirmation flow: keys for lists of unsettled bill ids and
 * numbers, for claim numbers, for title and content, for confirm flags, and for one action name.
 */
package kd.fi.cas.consts.claim;

/**
 * Values are in camel case or plain lowercase, except the action key, which uses underscores.
 */
public class ClaimConfirmConst {
    public static final String UN_SETTLE_BILL_ID_LIST_KEY = "unSettleBillIdList";
    public static final String UN_SETTLE_BILL_NO_LIST_KEY = "unSettleBillNoList";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String CLAIM_BILL_NO_LIST_KEY = "claimBillNoList";
    public static final String SELECTED_CLAIM_NO_LIST_KEY = "selectedClaimNoList";
    public static final String CLAIM_PART_CONFIRM_KEY = "claimPartConfirm";
    public static final String ACTION_CLAIM_CONFIRM_RES_CANCEL = "cas_claimconfirmres_cancel";
    public static final String CLAIM_CANCEL_CONFIRM_FLAG = "cancelConfirmFlag";
    public static final String PART_CONFIRM = "partConfirm";
    public static final String CONFIRM = "confirm";
}
