/*
 * Abstract close listener for command contexts that writes an info log line at each close phase:
 * closing, after sessions flush, closed and close failure. Each line is prefixed with the aim text
 * given to the constructor, so a subclass must supply that label.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class DefaultCommandContextCloseListener implements CommandContextCloseListener {

    /**
     * Logger is created from getClass(), so entries appear under the concrete subclass rather than
     * this abstract class.
     */
    protected Log log = LogFactory.getLog(getClass());

	protected String aim="";
    public DefaultCommandContextCloseListener(String aim) {
        this.aim=aim;
    }

    @Override
    public void closing(CommandContext commandContext) {
    	log.info(this.aim+ " is closing");
    }

    @Override
    public void afterSessionsFlush(CommandContext commandContext) {
    	log.info(this.aim+ " afterSessionsFlush");
    }

    @Override
    public void closed(CommandContext commandContext) {
    	log.info(this.aim+ " closed");
    }

    @Override
    public void closeFailure(CommandContext commandContext) {
    	log.info(this.aim+ " closeFailure");
    }

}
