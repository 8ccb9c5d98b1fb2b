/*
 * Triggers a business event by number. eventNumber and data are required, data is serialised to a
 * JSON string, and the event service's triggerEventSubscribe is invoked. A TriggerEventResult of
 * type "fail" is logged and rethrown as a KDException, which carries its throwable when present.
 * The surrounding catch turns that exception into ApiResult.ex, and any other result reports
 * success.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.bec.engine.pojo.TriggerEventResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

/**
 * 调用事件服务API接口<br>
 *
 */
public class TriggerEventApiService extends AbstractWorkflowApiService {

    @SuppressWarnings({  "rawtypes" })
	@Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (WfUtils.isEmptyString(params.get("eventNumber")) || WfUtils.isEmptyString(params.get("data")))
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "TriggerEventApiService_0", "bos-wf-engine", new Object[]{}));

        assertInServiceAndLog("TriggerEventApiService", params);

        String eventNumber;
        String data;
        try {
            eventNumber = params.get("eventNumber").toString();
            // data is passed through the serialiser rather than cast, so the event service
            // receives a JSON string built from whatever object was sent; a serialisation failure
            // is reported as a format error.
            data = SerializationUtils.toJsonString(params.get("data"));
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "TriggerEventApiService_1", "bos-wf-engine", new Object[]{}));
        }

        try {
            Object eventResult = invokeBOSService("IEventService", "triggerEventSubscribe", eventNumber, data);
            // A null result or a result of another type falls through to success.
            if (eventResult instanceof TriggerEventResult) {
                TriggerEventResult eret = (TriggerEventResult) eventResult;
                if ("fail".equals(eret.getType())) {
                    logger.info(String.format("trigger evt[%s] error! %s", eventNumber, eret.getDesc()));
                    // Throwing here, rather than returning, lets the same catch build the
                    // response, so a failed event reaches the caller the same way as an exception
                    // from invokeBOSService.
                    if (eret.getThrowable() != null)
                        throw new KDException(eret.getThrowable(),
                                new ErrorCode("triggerEventSubscribeError", eret.getDesc()), eventNumber);
                    else
                        throw new KDException(new ErrorCode("triggerEventSubscribeError", eret.getDesc()), eventNumber);
                }
            }
            return ApiResult.success("triggerEventSubscribe sucesss");
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }

}
