/*
 * Checks cash-management bills stored as DynamicObjects. It finds required properties from entity
 * metadata and reports empty required values in the header and in each entry row as one localized
 * message. It also switches required flags on that metadata, checks that a bill's payment or
 * receiving type has a business type, and compares a header amount with the sum of its entry
 * amounts. checkEmpty drives getMustInputFields and checkProEmpty. isMustInput and the private
 * setPropMustInput accept only field, basedata and entry properties and throw KDException for any
 * other kind.
 */
package kd.fi.cas.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.sdk.annotation.SdkDeprecated;

public class CheckUtils {
	/**
	 * 检查单据头及分录的必录字段是否为空
	 * 
	 * @param info
	 * @param checkFields
	 *            指定要检查的字段，为null时检查全部必录字段
	 * @return 错误信息，无错误时为空串
	 */
	public static String checkEmpty(DynamicObject info, List<String> checkFields) {
		StringBuilder errMsg = null;
		// 检查单据头字段
		List<IDataEntityProperty> mustInputFields = getMustInputFields(info.getDataEntityType(), false);
		// The header's data type is not an EntryType, so each header problem ends with a line
		// break.
		errMsg = checkProEmpty(mustInputFields, checkFields, info);

		StringBuilder entryCheckInfo = new StringBuilder();

		// 检查分录字段
		EntryProp entryProp = EntityMetadataUtils.getEntryProp(info.getDataEntityType());
		// Only the entry returned by getEntryProp is checked, and its rows are scanned without
		// descending into deeper entries, because getMustInputFields is called with false.
		if (entryProp != null) {
			info.getDataEntityType();
			List<IDataEntityProperty> entryMustInputFields = getMustInputFields(entryProp._collectionItemPropertyType,
					false);
			DynamicObjectCollection entry = info.getDynamicObjectCollection(entryProp.getName());

			for (int i = 0; i < entry.size(); i++) {
				DynamicObject rowInfo = entry.get(i);
				StringBuilder rowMessage = checkProEmpty(entryMustInputFields, checkFields, rowInfo);

				// Row messages are joined with '，'. The trailing separator becomes '！' and the
				// 1-based row title goes in front. With the default text, row index 1 with fields
				// A and B empty gives "第2行分录：A不能为空，B不能为空！" and then a newline.
				if (rowMessage.length() > 0) {
					rowMessage.deleteCharAt(rowMessage.length() - 1);
					rowMessage.append('！');
					String rowTitle = String
							.format(ResManager.loadKDString("第%s行分录：", "CheckUtils_0", "fi-cas-common", new Object[0]), i + 1);
					rowMessage.insert(0, rowTitle);
					entryCheckInfo.append(rowMessage).append('\n');
				}
			}

		}

		if (entryCheckInfo.length() > 0) {
			// Entry messages come after all header messages in the result.
			errMsg.append(entryCheckInfo);
		}

		// Returns an empty string when nothing required is empty.
		return errMsg.toString();
	}

	private static StringBuilder checkProEmpty(List<IDataEntityProperty> mustInputFields, List<String> checkFields,
			DynamicObject dynamicInfo) {
		StringBuilder checkMsg = new StringBuilder();
		for (IDataEntityProperty pro : mustInputFields) {
			boolean check = true;
			// A null list checks every required field, while an empty list checks none, because
			// contains is then always false.
			if (checkFields != null) {
				check = checkFields.contains(pro.getName());
			}
			// CasHelper.isEmpty decides emptiness. Amount fields get the wording that also names
			// 0.
			if (check && CasHelper.isEmpty(pro.getValueFast(dynamicInfo))) {
				// Assumes every required property is a DynamicProperty, so it can read its
				// localized display name.
				String displayName = ((DynamicProperty) pro).getDisplayName().getLocaleValue();
				String message = null;
				if (pro instanceof AmountProp) {
					message = String.format(
							ResManager.loadKDString("%s不能为空或0", "CheckUtils_1", "fi-cas-common", new Object[0]), displayName);
				} else {
					message = String.format(
							ResManager.loadKDString("%s不能为空", "CheckUtils_2", "fi-cas-common", new Object[0]), displayName);
				}
				checkMsg.append(message);

				if (dynamicInfo.getDataEntityType() instanceof EntryType) {
					checkMsg.append('，');
				} else {
					checkMsg.append('\n');
				}
			}
		}
		return checkMsg;
	}

	/**
	 * 获取必录字段
	 * 
	 * @param dataType
	 * @param containsEntryFileds
	 *            是否包含分录字段
	 */
	public static List<IDataEntityProperty> getMustInputFields(IDataEntityType dataType, boolean containsEntryFileds) {
		List<IDataEntityProperty> proList = new ArrayList<>();
		for (Iterator<IDataEntityProperty> properties = dataType.getProperties().iterator(); properties.hasNext();) {
			IDataEntityProperty pro = properties.next();
			// When entries are included, the entry row's required fields are added recursively,
			// ahead of the test on the entry property itself.
			if (pro instanceof EntryProp && containsEntryFileds) {
				proList.addAll(getMustInputFields(((EntryProp) pro)._collectionItemPropertyType, containsEntryFileds));
			}

			// isMustInput throws for any property kind it does not handle, so one such property
			// stops the whole collection.
			if (isMustInput(pro)) {

				proList.add(pro);
			}

		}
		return proList;
	}

	public static boolean isMustInput(IDataEntityProperty pro) {
		if (pro instanceof FieldProp) {
			return ((FieldProp) pro).isMustInput();
		} else if (pro instanceof BasedataProp) {
			return ((BasedataProp) pro).isMustInput();
		} else if (pro instanceof EntryProp) {
			return ((EntryProp) pro).isEntryMustInput();
		} else {
			throw new KDException(
					new ErrorCode("UNKNOWN_PROPERTY_TYPE",
							ResManager.loadKDString("未知的property类型:%1$s，对应字段：%2$s", "CheckUtils_3",
									"fi-cas-common", new Object[0])),
					new Object[] { pro.getPropertyType(), pro.getName() });
		}
	}

	/**
	 * 设置所有子级指定字段的必录属性
	 */
	public static void setPropMustInput(DynamicObject info, boolean mustInput, String... fields) {
		// Changes the flags on the metadata objects returned by getDataEntityType, not on the bill
		// values, so later required-field lookups on that type see the new flags.
		setMustInput(info.getDataEntityType(), mustInput, fields);
	}

	private static void setMustInput(IDataEntityType dataEntityType, boolean mustInput, String... fields) {
		Iterator<IDataEntityProperty> iterator = dataEntityType.getProperties().iterator();
		while (iterator.hasNext()) {
			IDataEntityProperty next = iterator.next();
			// Entry properties are descended into rather than matched by name, so the fields of
			// every entry level are searched.
			if (next instanceof EntryProp) {
				setMustInput(((EntryProp) next)._collectionItemPropertyType, mustInput, fields);
			} else {
				for (String field : fields) {
					// Matching uses exact, case-sensitive equality. A name given twice just sets
					// the same flag twice.
					if (next.getName().equals(field)) {
						setPropMustInput(next, mustInput);
					}
				}
			}
		}
	}

	private static void setPropMustInput(IDataEntityProperty pro, boolean mustInput) {
		if (pro instanceof FieldProp) {
			((FieldProp) pro).setMustInput(mustInput);
		} else if (pro instanceof BasedataProp) {
			((BasedataProp) pro).setMustInput(mustInput);
		} else if (pro instanceof EntryProp) {
			((EntryProp) pro).setEntryMustInput(mustInput);
		} else {
			throw new KDException(
					new ErrorCode("UNKNOWN_PROPERT_YTYPE",
							ResManager.loadKDString("未知的property类型:%1$s，对应字段：%2$s", "CheckUtils_3",
									"fi-cas-common", new Object[0])),
					new Object[] { pro.getPropertyType(), pro.getName() });
		}
	}

	/**
	 * @deprecated 弃用
	 */
	@SdkDeprecated
	public static String bankNumberCheck(String value) {
		// Removes all whitespace, including whitespace inside the value. A null value throws
		// NullPointerException.
		value = value.replaceAll("\r|\n|\\s", "");
		return value;
	}

	public static String removeSpaces(String value) {
		// Trims both ends and then removes only CR and LF, so inner spaces stay. For example,
		// "a\r\nb " becomes "ab", while "a b" is left as it is.
		value = value.trim();
		value = value.replaceAll("\r|\n", "");
		return value;
	}
	

	/**
	 * 检查付款/收款类型的业务类型是否为空，若为空则抛出提示
	 *
	 */
	@SdkDeprecated
    public static void checkBizTypeEmpty(DynamicObject billObject) {
        String formId = billObject.getDataEntityType().getName();
        // Both pay bill forms read paymenttype. Every other form reads receivingtype.
        String type = Arrays.asList("cas_paybill", "cas_agentpaybill").contains(formId) ? "paymenttype" : "receivingtype";
        DynamicObject pt = billObject.getDynamicObject(type);

        // A missing type object yields a null business type, which then counts as empty.
        String biztype =Optional.ofNullable(pt).map(value -> value.getString("biztype")).orElse(null); //类型为空时业务类型为null

        if (StringUtils.isEmpty(biztype)) {
            // For forms other than the three named ones, nothing is thrown even when the business
            // type is empty.
            if (Arrays.asList("cas_paybill", "cas_agentpaybill").contains(formId)){
                throw new KDBizException(ResManager.loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型。",
                        "CheckUtils_6", "fi-cas-common", new Object[0]));
            } else if ("cas_recbill".equals(formId)) {
                throw new KDBizException(ResManager.loadKDString("收款类型的业务类型为空，请先维护收款类型的业务类型。",
                        "CheckUtils_7", "fi-cas-common", new Object[0]));
            }
        }
    }
	
    /**
     * 检查付款/收款类型的业务类型是否为空，若为空则返回错误字符串
     */
    public static String checkBizType(DynamicObject billObject) {
    	String errorMsg = null;
        String entityName = billObject.getDataEntityType().getName();
        // Uses the same form test as checkBizTypeEmpty, but returns the message instead of
        // throwing.
        boolean paymentType = "cas_paybill".equals(entityName) || "cas_agentpaybill".equals(entityName);
        String type = paymentType ? "paymenttype" : "receivingtype";
        DynamicObject pt = billObject.getDynamicObject(type);

        String bizType =Optional.ofNullable(pt).map(value -> value.getString("biztype")).orElse(null); //类型为空时业务类型为null

        if (StringUtils.isEmpty(bizType)) {
            if (paymentType){
            	errorMsg = ResManager.loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型。", "CheckUtils_6", "fi-cas-common", new Object[0]);
            } else if ("cas_recbill".equals(entityName)) {
            	errorMsg = ResManager.loadKDString("收款类型的业务类型为空，请先维护收款类型的业务类型。", "CheckUtils_7", "fi-cas-common", new Object[0]);
            }
        }
        // Null means the business type is present or the form is not one of the three named ones.
        return errorMsg;
    }
    
    public static String checkAmtEqualEAmt(DynamicObject billObject, String amount, String e_amount){
        BigDecimal e_amountSum = BigDecimal.ZERO;
		// Encrypted agent pay bills keep entry amounts as encoded strings, which are decoded
		// before summing.
		if ("cas_agentpaybill".equals(billObject.getDataEntityType().getName())
                && billObject.getBoolean("isencryption")) {
			e_amountSum = billObject
					.getDynamicObjectCollection("entry").stream().map(
							v -> AgentPayBillHelper.decodeAmount(v.getString(e_amount)))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		} else {
			// Amounts are summed from ZERO, so a bill with no entry rows sums to zero and passes
			// only when the header amount equals zero.
			e_amountSum = billObject.getDynamicObjectCollection("entry").stream()
					.map(v -> v.getBigDecimal(e_amount)).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		// compareTo ignores scale, so 100.00 and 100 count as equal. Any other difference returns
		// the message, and a match returns null.
		if(e_amountSum.compareTo(billObject.getBigDecimal(amount)) !=0){
			return ResManager.loadKDString("付款金额与明细分录中金额之和不一致，请检查修改后再提交。", "CheckUtils_8", "fi-cas-common", new Object[0]);
		}
		return null;
    }
}
