/*
 * Helpers for digital-currency bills. One sets a bill's settlement type to the enabled DCEP
 * settlement type when any of its bank account numbers is marked for electronic payment. Others
 * look up the institution code or name of an account's bank through bd_finorginfo, and pick the
 * organization and payee icons on a form by its business type.
 */
package kd.fi.cas.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/****
 * 数字货币帮助类
 *
 */
public class DcepConverHelper {
	
	/***
	 * 账户有数字人民币类型账户
	 * @param targetBill
	 * @param accList
	 */
	public static void setSettleType(DynamicObject targetBill,List<String> accList) {
		// The bill is left unchanged when the account list is empty, when no matching account has
		// iselecpayment set, or when no enabled DCEP settlement type exists.
		if(EmptyUtil.isNoEmpty(accList)) {
			QFilter filter = new QFilter("bankaccountnumber","in",accList);
			Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,iselecpayment", filter.toArray());
			boolean iselecPayment = accountBanks
					.values()
					.stream()
					.anyMatch((s)->{
						return s.getBoolean("iselecpayment");
					});
			if(iselecPayment) {
				DynamicObject dcepSettleType = getDcepSettleType();
				if(EmptyUtil.isNoEmpty(dcepSettleType)) {
					targetBill.set("settletype", dcepSettleType);
				}
			}
		}
	}
	/**
	 * 数字人民币结算方式
	 * @return
	 */
	public static DynamicObject getDcepSettleType() {
		QFilter[] filters = new QFilter[] { new QFilter("settlementtype", "=", SettleMentTypeEnum.DCEP.getValue()),
				new QFilter("enable", "=", "1") };
		// Only the id is loaded, which is enough to set the settlement type as a base-data
		// reference.
		return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id", filters);
	}
	
	/**
	 * 获取银行统一社会代码
	 * @param account
	 * @return
	 */
	public static String getInstitUtionCode(DynamicObject account) {
		if(EmptyUtil.isNoEmpty(account)) {
			// The account's bank id is used as the bd_finorginfo id; only the first row is read,
			// and null is returned when the account is empty or no row is found.
			QFilter filter = new QFilter("id","=",account.getLong("bank.id"));
			DynamicObjectCollection query = QueryServiceHelper.query("bd_finorginfo","bank_cate.institutioncode", filter.toArray());
			if(EmptyUtil.isNoEmpty(query)){
				DynamicObject obj = query.get(0);
				return obj.getString("bank_cate.institutioncode");
			}
		}
		return null;
	}
	/**
	 * 获取银行名称
	 * @param account
	 * @return
	 */
	public static String getInstitutionName(DynamicObject account) {
		if(EmptyUtil.isNoEmpty(account)) {
			// Same lookup as getInstitUtionCode, reading the institution name instead of the code.
			QFilter filter = new QFilter("id","=",account.getLong("bank.id"));
			DynamicObjectCollection query = QueryServiceHelper.query("bd_finorginfo","bank_cate.institutionname", filter.toArray());
			if(EmptyUtil.isNoEmpty(query)){
				DynamicObject obj = query.get(0);
				return obj.getString("bank_cate.institutionname");
			}
		}
		return null;
	}
	/**
	 * 设置图片
	 * @param view
	 */
	public static void initImage(IFormView view) {
		// Both icons start from their defaults. WALLETUP replaces only the receive icon and
		// WALLETESSAY only the pay icon, and other business types keep both defaults. The pay icon
		// always goes to orgpic and the receive icon to payeepic.
		String businessType = (String)view.getModel().getValue("businesstype");
		//数字货币付
		String payUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png";
		// 数字货币收
		String recUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png";

		if(PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
			recUrl = "/kingdee/fi/images/pc/other/cas_dceprec_80_80.png";
		} else if(PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
			payUrl = "/kingdee/fi/images/pc/other/cas_dceppay_80_80.png";
		}
		
     	Image orgPic = view.getControl("orgpic");
        orgPic.setUrl(payUrl);
        
        Image payeePic = view.getControl("payeepic");
        payeePic.setUrl(recUrl);
	}
}
