/*
 * Handles an entity-operation event by loading the affected bills and handing them to the
 * multi-tenant transfer service. It first asks BillTransXnyosCommon for the login tenant and
 * returns null when there is none or it is the ERP tenant. Otherwise it turns the event's business
 * keys into long ids and loads those bills with the fields the common helper lists for the form,
 * plus id and billno. It then passes them to BillTransDoXnyos with the transfer rule looked up by
 * operation key and form id. Any exception is logged and rethrown as a KDBizException carrying the
 * helper's error text.
 */
package kd.fi.cas.business.xnyos;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.xnyos.service.BillTransDoXnyos;
import kd.fi.cas.business.xnyos.service.BillTransSetService;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;

/**
 * 多租户同步操作插件
 */
public class BillTransXnyosEventHandle implements IEventServicePlugin {

	private static Log log = LogFactory.getLog(BillTransXnyosEventHandle.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        try {
        	// 1、判断登录组织是否是多租户总租户
        	CtsyTenant tenant_login =  BillTransXnyosCommon.getLoginTenant();
        	boolean isErp = BillTransXnyosCommon.isErpTenant(tenant_login);
        	if (tenant_login == null || isErp) {
        		log.info("BillTransXnyosEventHandle iserp.");
        		return null;
        	}
        	// 2、获取单据和操作
        	EntityEvent event = (EntityEvent) evt;
        	String formId = event.getEntityNumber();
            String opKey = event.getOperation();
            log.info("BillTransXnyosEventHandle.begin:{},{}", formId, opKey);
        	List<String> businessKeys = event.getBusinesskeys();
        	// Each business key must parse as a long; a non-numeric key throws
        	// NumberFormatException, which the catch below turns into a KDBizException.
        	List<Long> ids = businessKeys.stream().map(o-> Long.parseLong(o)).collect(Collectors.toList());
        	QFilter filters = new QFilter("id", "in", ids);
        	String seletor = getSelectors(formId);
        	log.info("BillTransXnyosEventHandle.ids:{}; {}", seletor, ids == null ? " is null" : ids.toString());
            DynamicObject[] dys = BusinessDataServiceHelper.load(formId, seletor,filters.toArray());
        	// When no bill matches the ids, the handler returns before any transfer rule is looked
        	// up or the transfer service is called.
        	if (dys == null || dys.length == 0) {
				log.info("BillTransXnyosEventHandle dys is null.");
        		return null; 
        	}
        	// 3、执行多租户同步
        	BillTransDoXnyos.getInstance().doTransfer(getBillTransSet(formId, opKey), dys, true);

        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(BillTransXnyosCommon.getExceptionErrInfo(e));
        }
        return null;
    }
    
    /**
     * Looks up the transfer rule for this operation and form; it is protected, so a subclass can
     * supply its rule another way.
     */
    protected BillTransSetEntity getBillTransSet(String formId, String opKey) {
		return BillTransSetService.getInstance().getBillTransSetEntity(opKey, formId, true);
	}


    /**
     * Builds the comma-separated field list for the load by appending id and billno to the
     * helper's list, so a helper result of [org, amount] becomes "org,amount,id,billno". add is
     * called on the returned list itself, so that list must be modifiable, and a field the helper
     * already lists is not removed.
     */
    private String getSelectors(String formId) {
		// 需要加载的字段
		List<String> orgFields = BillTransXnyosCommon.getNeedFields(formId);
		orgFields.add("id");
		orgFields.add("billno");
		return StringUtils.join(orgFields.toArray(), ",");
	}

}
