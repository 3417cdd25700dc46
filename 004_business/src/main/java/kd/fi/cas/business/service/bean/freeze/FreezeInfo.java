package kd.fi.cas.business.service.bean.freeze;

/**
 * What a source bill asks to freeze or unfreeze on the payment bills pushed from it.
 */
public class FreezeInfo {
}
