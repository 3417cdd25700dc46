/*
 * Eight bare constants with no code string or label, so each is identified only by its name or
 * ordinal.
 */
package kd.fi.cas.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum SourceTypeEnum {
	CAS,AP,ER,PUR,BE,CFM,FCA,CDM
}
