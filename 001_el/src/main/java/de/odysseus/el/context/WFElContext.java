package de.odysseus.el.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELResolver;

import de.odysseus.el.function.ArgsDescription;
import de.odysseus.el.tree.ExpressionNode;
import de.odysseus.el.util.SimpleContext;

/**
 * The workflow's EL context: juel's simple context plus what one evaluation records for the
 * condition log (the expression, the property on the left of the current compare, the messages and
 * the value each node gave), the arguments of the macro being parsed and the extra parameters the
 * user macros register (key "procUser.&lt;hash&gt;", value the entity "bos_user").
 */
public class WFElContext extends SimpleContext {
	/**
	 * Messages pile up across evaluations until clearLogMsg is called.
	 */
	private final List<String> logMsgs = new ArrayList<>();
	/**
	 * Keyed by node identity, not equals, so two equal-looking nodes of one tree keep separate
	 * values.
	 */
	private final Map<ExpressionNode, Object> logValues = new IdentityHashMap<>();
	private final Map<String, String> marcoExtPropParams = new HashMap<>();
	private String currentExpression;
	private String currentProp;
	private ArgsDescription argsDescription;

	public WFElContext() {
		super();
	}

	public WFElContext(ELResolver resolver) {
		super(resolver);
	}

	public void addLogMsg(String msg) {
		logMsgs.add(msg);
	}

	/**
	 * Returns the live list, so later messages show up in a list a caller already holds.
	 */
	public List<String> getLogMsgs() {
		return logMsgs;
	}

	public void clearLogMsg() {
		logMsgs.clear();
	}

	public String getCurrentExpression() {
		return currentExpression;
	}

	public void setCurrentExpression(String currentExpression) {
		this.currentExpression = currentExpression;
	}

	public String getCurrentProp() {
		return currentProp;
	}

	public void setCurrentProp(String currentProp) {
		this.currentProp = currentProp;
	}

	public void clearCurrentProp() {
		currentProp = null;
	}

	/** The value a node gave in this evaluation, or null if it gave none yet. */
	public Object getLogValue(ExpressionNode node) {
		return logValues.get(node);
	}

	public void putLogValue(ExpressionNode node, Object logVal) {
		logValues.put(node, logVal);
	}

	public ArgsDescription getArgsDescription() {
		return argsDescription;
	}

	public void setArgsDescription(ArgsDescription argsDescription) {
		this.argsDescription = argsDescription;
	}

	public void setMarcoExtPropParam(String key, String value) {
		marcoExtPropParams.put(key, value);
	}

	/**
	 * Returns the live map, so callers see and change the registered parameters directly.
	 */
	public Map<String, String> getMarcoExtPropParams() {
		return marcoExtPropParams;
	}
}
