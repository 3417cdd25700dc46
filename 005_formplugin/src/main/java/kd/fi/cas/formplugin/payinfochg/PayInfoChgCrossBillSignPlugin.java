/*
 * Confirms payment information change bills from a list or a single form and runs a signature step
 * for them. After a successful confirm, afterDoOperation loads the selected bills and leaves out
 * receive-change bills that come from payment apply bills. It locks the rest and stores the locked
 * ids as JSON in the page cache, then starts signing through a handler from createHandler. If no
 * signature is pending, or an error occurs, the locks are released at once. Otherwise signCallback
 * rebuilds the handler from the cached ids, reports the outcome, always releases those locks and
 * refreshes the list.
 */
package kd.fi.cas.formplugin.payinfochg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.MessageTypes;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.sign.PayChgReviewExecutor;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.sign.ISignInvoker;
import kd.fi.cas.sign.SignHandler;

/**
 *
 * 付款信息变更确认的签名插件。
 *
 */
public class PayInfoChgCrossBillSignPlugin extends AbstractFormPlugin implements ISignInvoker {
    private static final long serialVersionUID = -3173590293011834686L;
    private static final String RECCHG = "recchg";
    private static Log logger = LogFactory.getLog(PayInfoChgCrossBillSignPlugin.class);
    
    /**
     * Operation key of the confirm action; it is also the operation name under which mutex locks
     * are taken and released.
     */
    public static final String OP_CONFIRM = "confirm";
    /**
     * Page cache key for the JSON list of successfully locked ids, read later by createHandler and
     * signCallback.
     */
    public static final String KEY_SUCCESSIDLIST = "_KEY_SUCCESSIDLIST_";

    @Override
    @SuppressWarnings("static-access")
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();

        if (this.OP_CONFIRM.equals(op.getOperateKey())) {
        	//确认操作的批量大小设为0
            op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Nothing happens unless the operation is confirm and the framework reports it as
        // successful.
        if (this.OP_CONFIRM.equals(opKey) && result.isSuccess()) {
        	List<Object> pkList = getPayChgBillIdList();
            final String entityName = getEntityName();
            final AtomicBoolean needSign = new AtomicBoolean(false);
            List<String> requestIds = null;
            
            //加载所选变更单，筛出需要加锁的单据
    		DynamicObject[] dataList = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    		List<DynamicObject> fillerlist = new ArrayList<DynamicObject>(dataList.length);
    		boolean hasdata = false;
    		boolean  isPayApply = false;
    		for(DynamicObject object : dataList) {
    			// Receive-change bills sourced from payment apply bills are neither locked nor
    			// signed; every other loaded bill goes into fillerlist.
    			if(object.getString("chgtype").equals("recchg") && object.getString("sourcetype").equals("cas_payapplybill")) {
    				isPayApply = true;
    			}else {
    				fillerlist.add(object);
    				hasdata = true;
    			}
    		}
            // When every selected bill was such an apply-bill receive change, success is shown
            // with no locking or signing. An empty load leaves both flags false and carries on
            // with an empty list.
            if(!hasdata&& isPayApply) {
    			this.getView().showSuccessNotification(ResManager.loadKDString("确认成功", "PayInfoChgCrossBillSignPlugin_2", "fi-cas-formplugin"));
    			return;
            }
            
            List<OperateErrorInfo> errors = new ArrayList<>(); 
            List<String> idList = fillerlist.stream().map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            // Requests locks only for the ids in fillerlist and returns a lock result for each id.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, entityName, OP_CONFIRM);
            try {
            	//获取加锁成功的id集合
                requestIds = MutexServiceHelper.getRequestResultList(dataList, errors, request);
                String lockErrorMessage = errors.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
                // The cache is the only way the later sign callback learns which ids it must sign
                // and unlock.
                getPageCache().put(KEY_SUCCESSIDLIST, SerializationUtils.toJsonString(requestIds));
            	
                SignHandler handler = createHandler(true);
                // A true result means a signature is still pending, so the locks must stay held
                // until signCallback releases them.
                needSign.set(handler.sign());
                if (!needSign.get()) {
                    String errorMessage = handler.getErrorMessage();
                    if (lockErrorMessage.length() > 0) {
                        // Lock errors come first, then the handler's own error, joined by a
                        // newline.
                        errorMessage = (errorMessage != null && errorMessage.length() > 0) ? lockErrorMessage + "\n" + errorMessage : lockErrorMessage;
                    }
                    if (errorMessage != null && errorMessage.length() > 0) {
                    	// With more than one selected bill, the message box says confirmation
                    	// succeeded with some errors; with a single bill, the errors appear as an
                    	// error notification.
                    	if( getPayChgBillIdList().size()>1) {
                            getView().showMessage(ResManager.loadKDString("确认成功, 但有部分错误消息需要确认",
                                "PayInfoChgCrossBillSignPlugin_1", "fi-cas-formplugin"), errorMessage, MessageTypes.Default);
                    	}else {
                            getView().showErrorNotification(errorMessage);
                    	}
                    } else {
                        getView().showSuccessNotification(ResManager.loadKDString("确认成功",
                            "PayInfoChgCrossBillSignPlugin_2", "fi-cas-formplugin"));
                    }
                } else if (lockErrorMessage.length() > 0) {
                    getView().showErrorNotification(lockErrorMessage);
                }
            } catch (Exception e) {
                needSign.set(false);
                // An IllegalArgumentException, such as the mixed source type error from
                // createHandler, is shown to the user. Any other exception is rethrown after the
                // finally block releases the locks.
                if (e instanceof IllegalArgumentException) {
                    getView().showErrorNotification(e.getMessage());
                } else {
                    throw e;
                }
            } finally {
                // requestIds may still be null here when batchRequest-related code threw before it
                // was assigned.
                if (!needSign.get()) {
                	MutexServiceHelper.batchRelease(requestIds, entityName, OP_CONFIRM);
                }
            }
        }
    }

    /**
     * Builds the handler from the cached locked ids, not from the current selection. Bills are
     * grouped by sourcetype, and more than one group is rejected, so there is at most one
     * executor. An empty cached list gives a handler with no executors.
     */
    public SignHandler createHandler(boolean isInit) {
        String entityName = getEntityName();
        // 获取缓存加锁成功的id集合
        String successIdList = getPageCache().get(KEY_SUCCESSIDLIST);
        List<Object> pkIdList = SerializationUtils.fromJsonString(successIdList, List.class);
        // Each cached id is turned back into a long before the bills are reloaded, because the
        // JSON round trip does not preserve the original key type.
        DynamicObject[] payBillArr = BusinessDataServiceHelper.load(
            pkIdList.stream().map(Object::toString).map(Long::parseLong).toArray(),
            EntityMetadataCache.getDataEntityType(entityName));
        // 按源单类型分组
        Map<String, List<DynamicObject>> result = new HashMap<>(0);
        for (DynamicObject payBill : payBillArr) {
        	String sourceType = payBill.getString("sourcetype");
        	List<DynamicObject> tList;
        	if (result.get(sourceType) == null) {
        		tList = new ArrayList<DynamicObject>();
        	} else {
        		tList = result.get(sourceType);
        	}
        	tList.add(payBill);
        	result.put(sourceType, tList);
        }
        // For example, selecting one bill sourced from a payment bill and one sourced from a
        // payment apply bill gives two groups, and this throws.
        if (result.size() > 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("请选择相同源单类型的数据进行变更确认。",
                    "PayInfoChgCrossBillSignPlugin_3", "fi-cas-formplugin"));
        }
        List<PayChgReviewExecutor> tPayChgReviewExecutorList = new ArrayList<>(10);
        for (Map.Entry<String, List<DynamicObject>> entry : result.entrySet()) {
        	tPayChgReviewExecutorList.add(new PayChgReviewExecutor(entry.getValue(), entry.getKey()));
        }
        // isInit is true for the first signing pass from afterDoOperation and false when the
        // handler is rebuilt in signCallback.
        return new SignHandler(getView(), this, isInit,
        		tPayChgReviewExecutorList.toArray(new PayChgReviewExecutor[tPayChgReviewExecutorList.size()]));
    }

    /**
     * Second half of the signing round trip, called with the signature result after handler.sign()
     * returned true.
     */
    public void signCallback(SignCallbackEvent evt) {
        try {
            SignHandler handler = createHandler(false);
            handler.signCallback(evt);
            String errorMessage = handler.getErrorMessage();
            if (errorMessage != null && errorMessage.length() > 0) {
            	if( getPayChgBillIdList().size()>1) {
                getView().showMessage(ResManager.loadKDString("确认成功， 但有部分错误消息需要确认：%s。",
                    "PayInfoChgCrossBillSignPlugin_1_1", "fi-cas-formplugin"), errorMessage, MessageTypes.Default);
            	}else {
                    getView().showErrorNotification(errorMessage);
            	}
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("确认成功",
                    "PayInfoChgCrossBillSignPlugin_2", "fi-cas-formplugin"));
            }
        } catch (Exception e) {
            logger.error(e);
            String message;
            // Business exceptions show their own message; any other exception shows its full stack
            // trace text.
            if (e instanceof KDException) {
                message = e.getMessage();
            } else {
                message = ExceptionUtils.getExceptionStackTraceMessage(e);
            }
            getView().showErrorNotification(message);
        } finally {
            // Runs whatever the outcome, releasing exactly the ids locked in afterDoOperation and
            // then refreshing the list.
            String successIdList = getPageCache().get(KEY_SUCCESSIDLIST);
            List<String> requestIds = SerializationUtils.fromJsonString(successIdList, List.class);
            MutexServiceHelper.batchRelease(requestIds, getEntityName(), OP_CONFIRM);
            doRefresh(getEntityName());
        }
    }
    
    // 获取列表所选或当前表单的单据ID
    private List<Object> getPayChgBillIdList() {
        // The "billlistap" control is present only on a list, so its presence decides between the
        // list selection and the open form's bill.
        List<Object> pkList = new ArrayList<>();
        BillList billList = (BillList)this.getControl("billlistap");

        if (billList != null) {
            // 列表
            ListSelectedRowCollection selectRows = billList.getSelectedRows();
            // On a list, an empty selection throws a KDBizException asking the user to choose
            // data.
            if (selectRows.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择要确认的数据。",
                    "PayInfoChgCrossBillSignPlugin_0", "fi-cas-formplugin"));
            }
            Object[] pkArr = selectRows.getPrimaryKeyValues();
            pkList.addAll(Arrays.asList(pkArr));
        } else {
            DynamicObject dataEntity = getModel().getDataEntity();
            Object id = dataEntity.getPkValue();
        	pkList.add(id);
        }
        return pkList;
    }

    // 获取当前列表或表单的实体名称
    private String getEntityName() {
        // Uses the same list-or-form test as getPayChgBillIdList, so ids and entity name always
        // come from the same view.
        BillList billList = (BillList)this.getControl("billlistap");// 列表
        String entityName;
        if (billList != null) {
            // 列表
            entityName = billList.getEntityType().getName();
        } else {
            // 表单
            DynamicObject dataEntity = getModel().getDataEntity();
            entityName = dataEntity.getDataEntityType().getName();
        }
        return entityName;
    }

	private void doRefresh(String entityName) {
		BillList billList = (BillList) this.getControl("billlistap");// 列表
		// A single form has no list control, so nothing is refreshed there.
		if (billList != null) {
			billList.refresh();
		}
	}
}
