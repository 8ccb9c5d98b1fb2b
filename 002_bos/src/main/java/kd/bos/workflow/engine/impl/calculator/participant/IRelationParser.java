package kd.bos.workflow.engine.impl.calculator.participant;

import java.util.List;
import java.util.Map;

/**
 * Finds the people in a given relation (self, superior, equal, subordinate, ...) to reference
 * people within the given organizations (params "orgIds").
 */
public interface IRelationParser {

    /**
     * All methods take the same arguments. params holds "orgIds", a list of organization ids that
     * can be empty; RelationParticipantParser sends any unknown relation name here.
     */
    List<Long> parseSelf(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params);

    List<Long> parseIndirectSuperior(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params);

    List<Long> parseSuperior(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params);

    List<Long> parseEqual(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params);

    List<Long> parseSubordinate(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params);

    List<Long> parseIndirectSubordinate(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params);
}
