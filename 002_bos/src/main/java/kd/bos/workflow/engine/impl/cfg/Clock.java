package kd.bos.workflow.engine.impl.cfg;

import java.util.Date;

/**
 * The engine's clock: the current time, or a fixed time once one is set.
 */
public class Clock {

	private volatile Date fixedTime;

	public Date getCurrentTime() {
		Date fixed = fixedTime;
		// Returns a copy, so a caller cannot move the fixed time by changing the result.
		return fixed == null ? new Date() : new Date(fixed.getTime());
	}

	public void setCurrentTime(Date currentTime) {
		// Null returns the clock to the real time, the same as reset.
		this.fixedTime = currentTime;
	}

	public void reset() {
		this.fixedTime = null;
	}
}
