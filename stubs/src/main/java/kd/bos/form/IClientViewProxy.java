// Stand-in for the host platform: IClientViewProxy, direct calls to the client of a form (field properties, lock state, control methods); no client here, so they do nothing.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {

    default void setFieldProperty(String key, String property, Object value) {
    }

    default void setLockState(String key, Map<String, Object> lockState) {
    }

    default void invokeControlMethod(String key, String method, Object... args) {
    }

    default void addAction(String action, Object param) {
    }

    /** The client state of a control; no client here, so none. */
    default java.util.Map<String, Object> getControlMetaState(String key) {
        return null;
    }
}
