/*
 * Emptiness tests for strings, numbers, collections, arrays and DynamicObjects, where null, blank
 * or whitespace-only strings and numeric zero all count as empty. isEmpty(Object) dispatches on
 * the runtime type to the typed overloads. The Object-typed isNoEmpty and isAnyoneEmpty go through
 * that dispatch, so the same rules apply whatever static type the caller holds.
 */
package kd.fi.cas.util;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.consts.Constants;
import kd.sdk.annotation.SdkDeprecated;

public class EmptyUtil extends kd.bos.dataentity.utils.StringUtils {

	/**
	 * 不为空判断 [String]
	 */
	@SdkDeprecated
	public static boolean isNotEmpty(final String string) {
		return !isEmpty(string);
	}

	/**
	 * 不为空判断 [String]
	 */
	@SdkDeprecated
	public static boolean isNoEmpty(final String string) {
		return !isEmpty(string);
	}
	/**
	 * 为空判断 [String]
	 */
	@SdkDeprecated
	public static boolean isEmpty(final String s) {
		// trim makes a whitespace-only string such as " " count as empty.
		return (s == null) || (s.trim().length() == 0);
	}
	/**
	 * 为空判断 [Long 对象]
	 */
	@SdkDeprecated
	public static boolean isEmpty(Long l) {
		// Zero counts as empty, so a value of 0L reads the same as null.
		return (l == null) || l == 0;
	}
	/**
	 * 为空判断 [BigDecimal 对象]
	 */
	@SdkDeprecated
	public static boolean isEmpty(BigDecimal l) {
		// Uses compareTo rather than equals, so the scale of l does not affect the result.
		return (l == null) || l.compareTo(Constants.ZERO) == 0;
	}
	/**
	 * 为空判断 [Integer 对象]
	 */
	@SdkDeprecated
	public static boolean isEmpty(Integer l) {
		return (l == null) || l == 0;
	}
	/**
	 * 不为空判断
	 */
	@SdkDeprecated
	public static boolean isNoEmpty(final Object o) {
		// The static type Object selects isEmpty(Object), which re-dispatches on the runtime type,
		// so a Long 0 passed as Object is empty.
		return !isEmpty(o);
	}

	@SdkDeprecated
	public static boolean isNoEmpty(final BigDecimal o) {
		return !isEmpty(o);
	}
	/**
	 * 不为空判断
	 */
	@SdkDeprecated
	public static boolean isNoEmpty(final Long l) {
		return !isEmpty(l);
	}
	
	/**
	 * 为空判断
	 */
	@SdkDeprecated
	public static boolean isEmpty(final Object obj) {
		// Checks run in order; a type that matches but is not empty falls through to the null test
		// and returns false. A non-null DynamicObject is never empty here, and types with no
		// branch, such as Double, are judged only by null.
		if ((obj instanceof String) && isEmpty((String) obj)) {
			return true;
		} else if ((obj instanceof Long) && isEmpty((Long) obj)) {
			return true;
		} else if ((obj instanceof BigDecimal) && isEmpty((BigDecimal)obj)) {
			return true;
		} else if (obj instanceof Integer && isEmpty((Integer)obj)) {
			return true;
		} else if ((obj instanceof DynamicObject) && isEmpty((DynamicObject) obj)) {
			return true;
		} else if ((obj instanceof DynamicObjectCollection) && isEmpty((DynamicObjectCollection) obj)) {
			return true;
		} else if ((obj instanceof Collection) && isEmpty((Collection<?>) obj)) {
			return true;
		} else if ((obj instanceof Object[]) && isEmpty((Object[]) obj)) {
			return true;
		} else if (obj == null) {
			return true;
		} else {
			return false;
		}
	}

	@SdkDeprecated
	public static boolean isEmpty(final Object[] param) {
		// Only the first element is inspected, recursing through isEmpty(Object): {"", "a"} is
		// empty while {"a", ""} is not.
		if (param == null || param.length == 0 || isEmpty(param[0])) {
			return true;
		} else {
			return false;
		}
	}

	@SdkDeprecated
	public static boolean isNoEmpty(final Object[] param) {
		return !isEmpty(param);
	}
	/**
	 * 为空判断 [集合]
	 */
	@SdkDeprecated
	public static boolean isEmpty(final Collection coll) {
		return (coll == null || coll.isEmpty());
	}

	/**
	 * 不为空判断 [DynamicObjectCollection]
	 */
	@SdkDeprecated
	public static boolean isNoEmpty(final DynamicObjectCollection coll) {
		return !isEmpty(coll);
	}
	/**
	 * 为空判断 [DynamicObjectCollection]
	 */
	@SdkDeprecated
	public static boolean isEmpty(final DynamicObjectCollection coll) {
		return (coll == null || coll.isEmpty());
	}

	/**
	 * 为空判断 [DynamicObject 对象]
	 */
	@SdkDeprecated
	public static boolean isEmpty(final DynamicObject info) {
		// Only null counts; an existing object is never empty, whatever it holds.
		return info == null;
	}

	/**
	 * 不为空判断 [DynamicObject 对象]
	 */
	@SdkDeprecated
	public static boolean isNoEmpty(final DynamicObject info) {
		return !isEmpty(info);
	}



	/**
	 * Returns true at the first empty argument under the same rules as isEmpty(Object), and false
	 * for no arguments. A null argument or an Integer zero skips the explicit branches and is
	 * caught by the final isEmpty call.
	 */
	public static boolean isAnyoneEmpty(Object ... objects){
		for(int i=0;i<objects.length;i++){
			if ((objects[i] instanceof String) && isEmpty((String) objects[i])) {
				return true;
			} else if ((objects[i] instanceof Long) && isEmpty((Long) objects[i])) {
				return true;
			} else if ((objects[i] instanceof BigDecimal) && isEmpty((BigDecimal)objects[i])) {
				return true;
			} else if ((objects[i] instanceof DynamicObject) && isEmpty((DynamicObject) objects[i])) {
				return true;
			} else if ((objects[i] instanceof DynamicObjectCollection) && isEmpty((DynamicObjectCollection) objects[i])) {
				return true;
			} else if ((objects[i] instanceof Collection) && isEmpty((Collection<?>) objects[i])) {
				return true;
			} else if ((objects[i] instanceof Object[]) && isEmpty((Object[]) objects[i])) {
				return true;
			} else if (isEmpty(objects[i])) {
				return true;
			}
		}
		return false;
	}
}
