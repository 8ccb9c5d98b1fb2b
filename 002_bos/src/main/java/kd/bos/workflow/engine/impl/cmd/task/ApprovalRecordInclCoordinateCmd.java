/*
 * Builds grouped approval records for one business key and adds coordination (协商) records to each
 * group. The plain records come from ApprovalRecordCmd. For each group, its group string is read
 * as a number and used to fetch automatic coordination records, which are labelled and appended.
 * The task ids of all the group's records so far then fetch the manual ones, which are labelled
 * and appended too.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 工作流审批记录，包含协商审批记录，返回结果为分组后的审批记录
 */
public class ApprovalRecordInclCoordinateCmd implements Command<List<IApprovalRecordGroup>> {

	private String businessKey;
	
	private final static String AUTO_COORDINATE = "autoCorrdinate";//类型：自动协商
	private final static String MANUAL_COORDINATE = "manualCorrdinate";//类型：手动协商
	
	public ApprovalRecordInclCoordinateCmd(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
		ApprovalRecordCmd aReocrdcmd = new ApprovalRecordCmd(null, businessKey);
		List<IApprovalRecordGroup> aRecordGroups = aReocrdcmd.execute(commandContext);
		for (IApprovalRecordGroup group : aRecordGroups) {
			List<IApprovalRecordItem> approRecords = group.getChildren();
			String groupIdStr = group.getGroup();
			// The group string must parse as a long, or Long.parseLong throws
			// NumberFormatException.
			long groupId = Long.parseLong(groupIdStr);
			List<IApprovalRecordItem> autoCoorRecords = new GetAutoCoordinatorRecordCmd(groupId).execute(commandContext);
			// 设置协商记录的审批类型
			setCoorRecordType(autoCoorRecords, 0);
			approRecords.addAll(autoCoorRecords);
			// Collected after the automatic records are appended, so their task ids also feed the
			// manual lookup.
			List<Long> taskIds = getGroupTaskIds(approRecords);
			List<IApprovalRecordItem> manualCoorRecords = new GetCoordinatorRecordByTaskIdsCmd(taskIds).execute(commandContext);
			// 设置协商记录的审批类型
			setCoorRecordType(manualCoorRecords, 1);
			approRecords.addAll(manualCoorRecords);
		}
		return aRecordGroups;
	}

	/******************************************** private method *******************************************/
	private void setCoorRecordType(List<IApprovalRecordItem> autoCoorRecords, int type) {
		for (IApprovalRecordItem autoRecord : autoCoorRecords) {
			if (type == 0) {
				autoRecord.setType(AUTO_COORDINATE);// 类型：自动协商
			} else if (type == 1) {
				autoRecord.setType(MANUAL_COORDINATE);// 类型：手动协商
			}
		}
	}

	private List<Long> getGroupTaskIds(List<IApprovalRecordItem> approRecords) {
		// The set drops repeated task ids, e.g. records on tasks 5, 5 and 7 yield two ids; the
		// returned order is not fixed.
		Set<Long> taskIdsSet = new HashSet<>(16);
		for (IApprovalRecordItem approRecord : approRecords) {
			String taskIdStr = approRecord.getTaskId();
			long taskId = Long.parseLong(taskIdStr);
			taskIdsSet.add(taskId);
		}
		return new ArrayList<>(taskIdsSet);
	}
}
