package kd.fi.cas.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.validator.CommonOpValidator;

/**
 * 通用操作插件：由子类注册的操作服务加载字段、校验单据并在事务中处理单据。
 */
public abstract class CommonOpServicePlugIn extends AbstractOperationServicePlugIn {

    /**
     * This runs during field initialisation, before the subclass constructor body, so subclass
     * fields are still unset inside registerService.
     */
    protected IOpService service = registerService();
    protected ParamMap param = new ParamMap();

    /**
     * 注册本操作使用的操作服务
     */
    protected abstract IOpService registerService();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The service's selector fields are added so they are loaded for validation and
        // processing.
        e.getFieldKeys().addAll(service.getSelector());
    }

    /**
     * Prepares the service on the bills first, since CommonOpValidator validates with its state.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        service.prepare(e.getDataEntities(), param);
        e.addValidator(new CommonOpValidator(service));
    }

    /**
     * Each bill that passed validation is processed inside the operation transaction, before the
     * operation stores it.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            service.process(info);
        }
    }
}
