/*
 * Participant plugin that reads user ids directly from the comma-separated "value" string of the
 * participant model. Both calcUserIds overloads ignore the entity number, business key and
 * business model.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.exception.WFErrorCode;

public class PersonParticipantParser implements IWorkflowPlugin {
	@Override
	public List<Long> calcUserIds(DynamicObject pme, String entityNumber, String businessKey) {
		return getUserIdsForPersonParticipant(pme);
	}

	@Override
	public List<Long> calcUserIds(DynamicObject pme, String entityNumber, DynamicObject businessModel) {
		return getUserIdsForPersonParticipant(pme);
	}
	
	private List<Long> getUserIdsForPersonParticipant(DynamicObject pme) {
		List<Long> list = new ArrayList<Long>();
		// Any failure, including a null value or a non-numeric piece, is rethrown as a KDException
		// with the participant parse error code.
		try {
			// Example: "12, 34,,12" gives [12, 34]. Pieces are trimmed, blank pieces are skipped,
			// and duplicates keep only their first position.
			String[] ids = pme.getString("value").split(",");
			for (int j = 0; j < ids.length; ++j) {
				String id = ids[j].trim();
				if (id.isEmpty() || list.contains(Long.valueOf(id)))
					continue;
				list.add(Long.valueOf(id));
			}
			return list;
		} catch (Exception e) {
			throw new KDException(WFErrorCode.participantParseError(), new Object[] { e.getMessage() });
		}
	}
}
