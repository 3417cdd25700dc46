// Stand-in for the host platform: WorkflowServiceHelper, the workflow service: no workflow engine here, so no process runs and no bill has approval records.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class WorkflowServiceHelper {

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return new ArrayList<>();
    }

    public static boolean tryTriggerProcess(String entityNumber, String businessKey, String operation, Map<String, Object> variables) {
        return false;
    }

    public static List<Long> getApproverByBusinessKey(String businessKey) {
        return new ArrayList<>();
    }
}
