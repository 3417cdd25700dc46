// Stand-in for the host platform: IApprovalRecordGroup (class).
package kd.bos.workflow.component.approvalrecord;

public class IApprovalRecordGroup {
}
