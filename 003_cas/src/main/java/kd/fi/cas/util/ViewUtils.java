/*
 * Applies visibility and editability changes to controls on a form plugin's view, and offers two
 * data helpers: loading the current user and building a "still referenced" message for base data.
 * The public setters loop over control keys and hand each one to a private worker that looks the
 * key up on the view and picks a path by control type. Keys with no control, and buttons, go
 * straight to the view; field edits change themselves; containers are flattened so their children
 * change with them. Any other control type raises a RuntimeException.
 */
package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class ViewUtils {

    /**
     * @description 设置页面控件显隐性
     * @param plugin
     *            ：页面插件
     * @param visible
     *            ：显示隐藏
     * @param ctrlId
     *            ：控件ID
     */
    @SdkDeprecated
    public static void setVisible(AbstractFormPlugin plugin, boolean visible, String... ctrlId) {
        // Keys are handled one at a time, so if a later key throws, the earlier keys have already
        // been changed.
        for (String s : ctrlId) {
            innerSetVisible(plugin, visible, s);
        }
    }

    private static void innerSetVisible(AbstractFormPlugin plugin, boolean visible, String ctrlId) {
        // getControl can return null for a key with no control object; that case falls through to
        // the else branch, which still passes the raw key to the view.
        Control ctrl = plugin.getView().getControl(ctrlId);
        if (ctrl != null && !(ctrl instanceof Button)) {
            if (ctrl instanceof FieldEdit) {
                FieldEdit edit = (FieldEdit) ctrl;
                edit.setVisible("", visible);
            } else if (ctrl instanceof Container) {
                // The container's leaf controls are gathered, then the container itself is added,
                // so one view call covers the whole subtree. For example, a panel holding field A
                // and a sub-panel holding B gives the keys [A, B, panel]; the sub-panel's own key
                // is not in the list.
                List<Control> subControls = getSubControls((Container) ctrl);
                subControls.add(ctrl);
                String[] keys = new String[subControls.size()];
                for (int i = 0; i < subControls.size(); i++) {
                    keys[i] = subControls.get(i).getKey();
                }
                plugin.getView().setVisible(visible, keys);
            } else {
                // The message names the runtime class of the control that was rejected.
                throw new RuntimeException(String.format(ResManager.loadKDString("暂不支持设置%s类型控件的显隐。",
                        "ViewUtils_0", "fi-cas-common", new Object[0]), ctrl.getClass().getName()));
            }
        } else {
            plugin.getView().setVisible(visible, new String[] {ctrlId});
        }
    }

    /**
     * Depth-first recursion that returns only non-container items, in item order. The list is new
     * on each call, so the caller can append to it.
     */
    private static List<Control> getSubControls(Container control) {
        ArrayList<Control> result = new ArrayList<Control>(16);
        List<Control> items = control.getItems();
        for (Control item : items) {
            if (item instanceof Container) {
                result.addAll(getSubControls((Container) item));
            } else {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * @description 设置页面控件是否可编辑
     * @param plugin
     *            ：页面插件
     * @param enable
     *            ：是否可编辑
     * @param ctrlId
     *            ：控件ID
     */
    public static void setEnable(AbstractFormPlugin plugin, boolean enable, String... ctrlId) {
        for (int i = 0; i < ctrlId.length; i++) {
            innerSetEnable(plugin, enable, ctrlId[i]);
        }
    }

    private static void innerSetEnable(AbstractFormPlugin plugin, boolean enable, String ctrlId) {
        Control ctrl = plugin.getView().getControl(ctrlId);
        // Buttons and unknown keys skip the per-row handling and are set through the view by key.
        if (ctrl == null || ctrl instanceof Button) {
            plugin.getView().setEnable(enable, new String[] {ctrlId});
        } else {
            if (!(ctrl instanceof FieldEdit)) {
                // Beyond buttons and missing controls, only FieldEdit controls are accepted.
                throw new RuntimeException("");
            }
            FieldEdit edit = (FieldEdit) ctrl;
            // A field whose property belongs to an EntryType sits in an entry grid, so it is
            // enabled row by row. The row count is read now, so rows added later are not covered,
            // and an empty entry changes nothing.
            if (edit.getProperty().getParent() instanceof EntryType) {
                int rowCount = plugin.getView().getModel().getEntryRowCount(edit.getEntryKey());
                for (int i = 0; i < rowCount; i++) {
                    edit.setEnable("", enable, i);
                }
            } else {
                // A header field has a single value, so only row index 0 is set.
                edit.setEnable("", enable, 0);
            }
        }
    }

    public static DynamicObject getCurrentUser() {
        // The user id from the request context is boxed to a Long and used to load the "bos_user"
        // record from the cache.
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        return BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
    }

    /**
     * 校验基础资料是否被引用，需要获取到被引用列，关键字段等信息
     *
     * @param billObj
     * @return 被引用时返回错误信息，否则返回空字符串
     */
    @SdkDeprecated
    public static String isRefrenced(DynamicObject billObj) {
        // error is set only in the referenced branch; an unreferenced record returns "" early
        // instead.
        String error = null;
        String enityName = billObj.getDataEntityType().getName();
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        BaseDataCheckRefrenceResult refrenceResult =
            checker.checkRef((BasedataEntityType)EntityMetadataCache.getDataEntityType(enityName), billObj.getPkValue());
        if (refrenceResult.isRefence()) {
            MainEntityType refMainType =
                EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
            String billName = refMainType.getDisplayName().toString();
            // The raw reference column is the fallback label when no field alias matches it.
            String fieldName = refrenceResult.getRefenceKey().getRefCol();
            Iterator<IDataEntityProperty> iterator = refMainType.getAllFields().values().iterator();
            while (iterator.hasNext()) {
                IDataEntityProperty property = iterator.next();
                // The first field that is an IFieldHandle and whose alias equals the reference
                // column supplies its display name; the loop then stops.
                if ((property instanceof IFieldHandle) && kd.bos.dataentity.utils.StringUtils.equals(property.getAlias(),
                    refrenceResult.getRefenceKey().getRefCol())) {
                    fieldName = ((IFieldHandle) property).getDisplayName().toString();
                    break;
                }
            }
            error = String.format(ResManager.loadKDString("存在引用不能被删除：“%1$s”的字段“%2$s”引用了此资料数据。",
                "ViewUtils_1", "fi-cas-common", new Object[0]), billName, fieldName);
        } else {
            return "";
        }
        return error;
    }
}
