/*
 * Rejects cancel-match requests for bills that were not linked to bank transaction details by a
 * matching operation. One query fetches the bei_transdetail_cas rows whose received-bill entry
 * points at any of the bills, using the bill type of the first entity. It maps each bill id to its
 * receredway, and each bill is then checked against its matchflag and that map.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.ReceredWayEnum;

public class CancelMatchValidator extends AbstractValidator {
	@Override
    public void validate() {
    	List<Object> idList = Arrays.stream(this.dataEntities).map(d -> d.getDataEntity().getPkValue())
    			.collect(Collectors.toList());
    	DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,receredway,recedbillentry.e_recedbillid",
    			new QFilter("recedbillentry.e_recedbillid", "in", idList).and(new QFilter("recedbillentry.e_recedbilltype", "=",
    					this.dataEntities[0].getDataEntity().getDataEntityType().getName())).toArray());
    	Map<Long, String> matchMap = transDetails.stream()
    			.collect(Collectors.toMap(e -> e.getLong("recedbillentry.e_recedbillid"), e -> e.getString("receredway"), (e1, e2) -> e1));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // 匹配标识为未匹配或无需匹配时不可取消匹配
            if (Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.NONEED.getValue())
                    .contains(info.getString("matchflag"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("取消匹配失败。匹配标识为“未匹配”或者“无需匹配”的单据无需取消匹配。",
                        "PaymentCancelMatchValidator_0", "fi-cas-opplugin"));
    		} else if (matchMap.containsKey(info.getLong("id"))) {
    			String receredway = matchMap.get(info.getLong("id"));
    			String sourcebilltype = info.getString("sourcebilltype");
    			if ("cas_claimcenterbill".equals(sourcebilltype) || !Arrays
    					.asList(ReceredWayEnum.AUTOMATCH.getValue(), ReceredWayEnum.BEIPAY.getValue(), ReceredWayEnum.HANDMATCH.getValue(),
    							ReceredWayEnum.REVERSEMATCH.getValue(), ReceredWayEnum.DIFFERMATCH.getValue())
    					.contains(receredway)) {
    				this.addErrorMessage(dataEntity, ResManager.loadKDString("不是通过匹配方式与流水产生关联，不能取消匹配。",
    						"PaymentCancelMatchValidator_1", "fi-cas-opplugin"));
    			}
    		} else {
    			this.addErrorMessage(dataEntity, ResManager.loadKDString("交易明细通过手工匹配（单边匹配）完成匹配，暂不支持取消匹配，后续功能敬请期待。",
					"PaymentCancelMatchValidator_2", "fi-cas-opplugin"));
			}
        }
    }

}
