// Stand-in for the host platform: AfterExcessCheckEventArgs, a write-back has checked whether it exceeds its source: the plug-in may mark it excess with a message.
package kd.bos.entity.botp.plugin.args;

import java.util.EventObject;

public class AfterExcessCheckEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean excess;
    private String message;

    public AfterExcessCheckEventArgs(Object source) {
        super(source);
    }

    public boolean isExcess() {
        return excess;
    }

    public void setExcess(boolean excess) {
        this.excess = excess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
