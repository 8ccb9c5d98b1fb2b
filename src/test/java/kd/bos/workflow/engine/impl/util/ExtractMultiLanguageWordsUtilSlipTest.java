/*
 * Parses a model of two shapes, a plain end event and a terminate end event, and checks that
 * getExtractedMultiLangTerms returns both names under the resource id plus ".name".
 */
package kd.bos.workflow.engine.impl.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Launcher;

/** A terminate end event's name is a translatable word, like a plain end event's. */
class ExtractMultiLanguageWordsUtilSlipTest {

	@Test
	void terminateEndEventNameIsExtracted() {
		// The host is booted here, as the class has no setup hook.
		Launcher.boot();
		JSONObject root = JSON.parseObject("{\"properties\":{},\"childShapes\":["
				+ "{\"resourceId\":\"End1\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{\"name\":\"结束\"}},"
				+ "{\"resourceId\":\"End2\",\"stencil\":{\"id\":\"EndTerminateEvent\"},\"properties\":{\"name\":\"终止\"}}]}");
		Map<String, Object> words = ExtractMultiLanguageWordsUtil.getExtractedMultiLangTerms(root, "p1");
		assertEquals("结束", words.get("End1.name"));
		assertEquals("终止", words.get("End2.name"));
	}
}
