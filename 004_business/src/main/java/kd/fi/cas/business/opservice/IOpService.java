package kd.fi.cas.business.opservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.fi.cas.params.ParamMap;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 操作服务接口。若该操作需要支持批量验证和处理，则实现验证(validate)和处理(process)的数组入参的方法
 * 若不需要支持批量验证和处理，则实现验证(validate)和处理(process)的单个入参的方法
 * 实现类中，需要注意控制事务。若需要实现脏读，则使用 @Transactional(level =  Isolation.READ_UNCOMMITTED) ;
 */
public interface IOpService {

	/**
	 * 准备。校验类型，初始化信息
	 * 
	 * @param dataEntities 业务数据集合
	 * @param param        操作参数
	 */
	@SdkDeprecated
	void prepare(DynamicObject[] dataEntities, ParamMap param);

	/**
	 * 获取取数字段
	 */
	List<String> getSelector();

	/**
	 * 校验，若有其中有一个校验不通过，则退出
	 * 
	 * @param info
	 * @throws KDException
	 */
	void validate(DynamicObject info) throws KDException;

	/**
	 * 验证，若其中有验证不通过，则按 key 记录失败原因
	 * 
	 * @param infos
	 * @return key：业务数据id， value：失败原因
	 * @throws KDException
	 */
	Map<Long, String> validate(DynamicObject[] infos) throws KDException;

	/**
	 * 处理。若使用 @Transactional，则可实现独立事务
	 * 
	 * @param info
	 * @throws KDException
	 */
	void process(DynamicObject info) throws KDException;

	/**
	 * 处理。若使用 @Transactional，则可实现批量处理独立事务
	 * 
	 * @param infos
	 * @throws KDException
	 */
	@SdkDeprecated
	void process(DynamicObject[] infos) throws KDException;

}
