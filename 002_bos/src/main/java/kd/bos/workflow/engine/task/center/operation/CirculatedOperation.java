/*
 * Carries out the task-center circulation operation and describes the form it needs. execute
 * parses the JSON string in params["params"], reads the message under "message" and the user ids
 * from the "personIds" list, then runs a TaskCirculationCmd for the task through the engine's
 * command executor. getOperationMeta returns a caption built from the configured circulation name,
 * the field name "circulated", and two inputs: a user picker on bos_user and a text box for the
 * message. The "number" of each input is the JSON key that execute reads back.
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculationCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

public class  CirculatedOperation implements ITaskCenterOperation {

    /**
     * Key of the user-picker input in the metadata, and the key execute reads the selected-user
     * list from.
     */
    public static final String VALUENUMBER = "personIds";
    public static final String MSGVALUENUMBER = "message";
    /**
     * Key inside each selected-user map that holds the user id.
     */
    private static final String VALUE = "value";

    @Override
    public void execute(OperationContext context,Map<String,Object> params){
        // taskId and userId must be Long when present, or the cast throws ClassCastException;
        // userId is passed to the command as the task owner.
        Long taskId = (Long) params.get("taskId");
        Long taskOwnerId =(Long) params.get("userId");
        Object param = params.get("params");
        if(WfUtils.isNotEmptyString(param)){
            Map<String,Object> paramMap = (Map<String,Object>) SerializationUtils.fromJsonString( param.toString() ,Map.class );
            // An empty JSON object makes the whole call a no-op, as does a missing or empty
            // "params" entry above.
            if( paramMap == null || paramMap.size() < 1) {
              return ;
            }
            Object msgObj = paramMap.get(MSGVALUENUMBER);
            String msg = msgObj==null?"":msgObj.toString();
            Object paramVal = paramMap.get(VALUENUMBER);
            // A missing "personIds", one that is not a list, or an empty list also ends the call
            // without running anything.
            if( paramVal instanceof List) {
                if(((List) paramVal).size() > 0) {
                    List<Map<String,Object>> paramVals = (List<Map<String,Object>>) paramVal;
                    List<Long> userIds = new ArrayList<Long>(paramVals.size());
                    for(int i=0;i< paramVals.size();i++){
                        // Null entries and blank values are skipped, so
                        // [{"value":"101"},null,{"value":""}] gives userIds [101]; a non-numeric
                        // value makes Long.valueOf throw NumberFormatException.
                        if(paramVals.get(i)!= null &&  StringUtils.isNotBlank(paramVals.get(i).get(VALUE))){
                            userIds.add(Long.valueOf(paramVals.get(i).get(VALUE).toString()));
                        }
                    }

                    // Needs an active command context, since the executor is taken from that
                    // context's engine configuration.
                    CommandContext commandContext = Context.getCommandContext();
                    CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
                    // REQUIRES_NEW makes the circulation commit or roll back apart from the
                    // transaction of the caller.
                    CommandConfig commandConfig = new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);
                    // A missing message becomes an empty string before it is turned into a
                    // multi-language value.
                    ILocaleString message = WfUtils.getMultiLangValue(msg);
                    //在新事务中执行传阅命令
                    commandExecutor.execute(commandConfig, new TaskCirculationCmd(taskId,userIds,message,taskOwnerId,true));
                }
            }
        }
    }

    @Override
    public Map<String,Object> getOperationMeta(){
        Map<String,Object> operation = new HashMap<String,Object>();
        // The configured circulation name fills the %s of the localized caption.
        operation.put("fieldCaption",String.format( ResManager.loadKDString("将任务%s给", "CirculatedOperation_1", "bos-wf-engine", new Object[0]),
                WfConfigurationUtil.getCirculationName()));
        operation.put("fieldName","circulated");
        List<Map<String,Object>> values = new ArrayList<Map<String,Object>>();
        Map<String,Object> circulatedUserMap = new HashMap<String,Object>();
        circulatedUserMap.put("number", VALUENUMBER);
        circulatedUserMap.put("type", "user");
        circulatedUserMap.put("entityId", "bos_user");
        values.add(circulatedUserMap);
        Map<String,Object> circulatedMsgMap = new HashMap<String,Object>();
        circulatedMsgMap.put("number", MSGVALUENUMBER);
        circulatedMsgMap.put("placeholder", ResManager.loadKDString("消息内容","CirculatedOperation_2","bos-wf-engine", new Object[0]));
        circulatedMsgMap.put("type", "text");
        values.add(circulatedMsgMap);
        // The list holds the user picker first and the message box second.
        operation.put("value",values);
        return operation;
    }


}
