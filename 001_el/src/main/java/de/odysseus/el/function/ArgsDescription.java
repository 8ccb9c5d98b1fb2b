package de.odysseus.el.function;

/**
 * Describes the argument a macro gives to a function in a condition: whether its value may be
 * calculated (an enumerable macro), and, once the macro ran, which macro it was (property) and
 * the choices it offered (specialVal).
 */
public class ArgsDescription {
	/**
	 * False until set, so an argument is not calculable by default; property and specialVal stay
	 * null until the macro ran.
	 */
	private boolean canCalculator;
	private String property;
	private Object specialVal;

	public boolean isCanCalculator() {
		return canCalculator;
	}

	public void setCanCalculator(boolean canCalculator) {
		this.canCalculator = canCalculator;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public Object getSpecialVal() {
		return specialVal;
	}

	public void setSpecialVal(Object specialVal) {
		this.specialVal = specialVal;
	}
}
