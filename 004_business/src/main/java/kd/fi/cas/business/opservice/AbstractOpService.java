/*
 * Base operation service that keeps the bills and parameters passed to prepare in protected fields
 * for subclasses, and gives empty defaults for single and batch validate and process. getSelector
 * is left to each subclass.
 */
package kd.fi.cas.business.opservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.fi.cas.params.ParamMap;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 操作服务基类
 */
public abstract class AbstractOpService implements IOpService {

	/**
	 * 业务数据集合，为null或空集合由调用者确保不传入
	 */
	protected DynamicObject[] dataEntities = null;

	/**
	 * 操作参数
	 */
	protected ParamMap param = null;

	/**
	 * 准备。初始化信息
	 * 
	 * @param dataEntities 业务数据集合
	 * @param param 操作参数
	 */
	@Override
	@SdkDeprecated
	public void prepare(final DynamicObject[] dataEntities, final ParamMap param) {
		this.dataEntities = dataEntities;
		this.param = param;
	}

	@Override
	@SdkDeprecated
	public void validate(final DynamicObject info) throws KDException {
	}

	@Override
	public Map<Long, String> validate(final DynamicObject[] infos) throws KDException {
		// Returns null rather than an empty map; a subclass that reports per-bill failures must
		// override this method.
		return null;
	}

	@Override
	@SdkDeprecated
	public void process(final DynamicObject info) throws KDException {
	}

	@Override
	@SdkDeprecated
	public void process(final DynamicObject[] infos) throws KDException {
	}

}
