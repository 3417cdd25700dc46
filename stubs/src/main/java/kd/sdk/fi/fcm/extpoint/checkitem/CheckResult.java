// Stand-in for the host platform: CheckResult (the result of a period-close check item: passed or not, messages, and the list to open on the failures).
package kd.sdk.fi.fcm.extpoint.checkitem;

import java.util.List;

public class CheckResult {
    private boolean isSuccess;
    private List<String> messages;
    private String onlineQueryParams;
    private String onlineViewId;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public String getOnlineQueryParams() {
        return onlineQueryParams;
    }

    public void setOnlineQueryParams(String onlineQueryParams) {
        this.onlineQueryParams = onlineQueryParams;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }
}
