package kd.fi.cas.business.paysche.push.action;

import kd.fi.cas.business.paysche.push.IPushPayBillAction;

/**
 * Chain link: each action runs its own step, then hands off to the next action set through
 * setAction; a null next action ends the chain.
 */
public abstract class AbstractActionChain implements IPushPayBillAction {
    protected IPushPayBillAction action;

    @Override
    public void execute() {
        // This action's step always runs before the next one, so later actions see whatever it
        // filled in.
        doExecute();
        if (action != null) {
            action.execute();
        }
    }

    /**
     * Subclasses put their own work here instead of overriding execute, so the hand-off to the
     * next action is not skipped.
     */
    protected abstract void doExecute();
    /**
     * Get the value of action
     *
     * @return the value of action
     */
    public IPushPayBillAction getAction() {
        return action;
    }

    /**
     * Set the value of action
     *
     * @param action new value of action
     */
    public void setAction(IPushPayBillAction action) {
        this.action = action;
    }
}
