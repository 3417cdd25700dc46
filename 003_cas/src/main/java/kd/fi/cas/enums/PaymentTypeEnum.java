/*
 * Seven bare payment-type constants with no code or label; only name() and ordinal() tell them
 * apart.
 */
package kd.fi.cas.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum PaymentTypeEnum {

	AP, ER, OTR,SYN,SPAN,CASH,DCEP;

}
