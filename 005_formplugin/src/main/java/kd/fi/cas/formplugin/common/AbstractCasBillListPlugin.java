/*
 * Seeds the common filter panel of a bill list with default values supplied by the caller when the
 * list is opened by hyperlink. filterContainerInit runs the base setup first, asks
 * isOpenByHyperlink whether the show parameter carries the marker, then copies each matching
 * custom parameter onto the common filter column with the same field name.
 */
package kd.fi.cas.formplugin.common;

import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 资金结算单基类
 */
@SdkDeprecated
public abstract class AbstractCasBillListPlugin extends AbstractListPlugin {



    /**
     * 重写过滤面板初始化filterContainerInit(FilterContainerInitArgs args)方法，
     * 超链接打开时用自定义参数覆盖通用过滤项的默认值；
     *
     * @param args
     *            筛选容器 初始化后事件类 see {@link FilterContainerInitArgs}
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        if (isOpenByHyperlink()) {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            // 获取过滤条件的参数项

            Map<String, Object> customParams = listShowParameter.getCustomParams();
            // 遍历事件对象的通用过滤项
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                // 比较名字是否一致，若一致则修改
                if (customParams.containsKey(fieldName)) {
                    List<Object> datelist = (List<Object>) customParams.get(fieldName);
                    commonFilterColumn.setDefaultValues(datelist);

                }
            }
        }    }

    /**
     * 是否超链接打开列表页面
     *
     * @return {@code Boolean} true - 是, false - 否
     */
    protected boolean isOpenByHyperlink() {

        Boolean DefaultOpen = (Boolean) this.getView().getFormShowParameter().getCustomParam("isopenbyhyperlink");
        // Only the presence of the isopenbyhyperlink parameter is tested, not its value.
        return DefaultOpen != null;
    }}
