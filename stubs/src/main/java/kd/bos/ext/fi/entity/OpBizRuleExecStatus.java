// Stand-in for the host platform: OpBizRuleExecStatus, the state of an operation's business rules in one run (bank work calendar check).
package kd.bos.ext.fi.entity;

public class OpBizRuleExecStatus {
    /** State of the bank work calendar check in an operation's run: 0 not done, 1 passed, -1 waiting for the user. */
    private int bankWorkCalCheck;

    public int getBankWorkCalCheck() {
        return bankWorkCalCheck;
    }

    public void setBankWorkCalCheck(int bankWorkCalCheck) {
        this.bankWorkCalCheck = bankWorkCalCheck;
    }

    public boolean needCheckBankWorkCal() {
        return bankWorkCalCheck != 1;
    }

    public boolean checkBankWorkCalSuccess() {
        return bankWorkCalCheck == 1;
    }
}
