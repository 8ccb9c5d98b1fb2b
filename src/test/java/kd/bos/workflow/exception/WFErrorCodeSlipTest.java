package kd.bos.workflow.exception;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.exception.ErrorCode;
import kd.bos.host.Launcher;

/** The automatic circulation error names the circulation and keeps a slot for the cause. */
class WFErrorCodeSlipTest {

	@Test
	void circulateParserErrorKeepsTheCauseSlot() {
		Launcher.boot();
		ErrorCode code = WFErrorCode.circulateParserError();
		assertTrue(code.getMessage().endsWith("%s"), code.getMessage());
		// The -1 limit keeps trailing empty strings, so parts minus one counts every "%s". For
		// example, "x %s" splits into ["x ", ""], giving 1.
		assertEquals(1, code.getMessage().split("%s", -1).length - 1);
	}
}
