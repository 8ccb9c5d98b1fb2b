/*
 * Singleton that runs the external participant interface named by the participant model's value
 * with the current variable scope, and converts what it returns into a list of user ids.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class PluginParticipantParser {
	/**
	 * Created eagerly, and the private constructor prevents other instances.
	 */
	private static PluginParticipantParser uniqueInstance =new PluginParticipantParser();
	protected static PluginParticipantParser getInstance(){return uniqueInstance;}
	private PluginParticipantParser(){};
	
	@SuppressWarnings("unchecked")
	protected List<Long> getUsers(VariableScope variableScope, ParticipantModelEntity pme)
	{
		
		// WFEngineException and KDException pass through unchanged. Any other exception is wrapped
		// in a KDException carrying the participant parse error code.
		try{
			Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.PARTICIPANT, pme.getValue(), variableScope);
			return getIdsFromResult(result);
		}
		catch(WFEngineException e){
			throw e;
		}
		catch(KDException e){
			throw e;
		}
		catch(Exception e){
			throw new KDException(WFErrorCode.participantParseError(), new Object[] {e.getMessage()});
		}
		
	}
	
	/**
	 * A List result is returned as-is, with no element conversion. In an Object[] result, Numbers
	 * are converted with longValue, Strings are parsed, and other elements are dropped, so {5,
	 * "7", null} gives [5, 7]. Any other result, including null, gives an empty list.
	 */
	private List<Long> getIdsFromResult(Object result){
		List<Long> ids = new ArrayList<Long>();
		if(result instanceof List){
			return (List)result;
		}else if(result instanceof Object[]){
			Object[] idArr = (Object[])result;
			for(Object obj : idArr){
				if(obj instanceof Number){
					ids.add(((Number)obj).longValue());
				}else if(obj instanceof String){
					ids.add(Long.valueOf(obj.toString()));
				}
			}
		}
		return ids;
	}
}
