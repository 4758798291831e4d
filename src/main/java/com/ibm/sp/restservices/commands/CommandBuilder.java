/*
 * Accumulates command text in one shared StringBuilder. The build method returns it as it stands
 * and does not clear it, so build can be called again after routeTo.
 */
package com.ibm.sp.restservices.commands;

/**
 * Base of the command builders: subclasses start the command text in builder and append each
 * parameter in the form their parameter type gives.
 *
 * @param <B> the builder itself, returned by withParameter
 * @param <P> the parameter type
 */
public abstract class CommandBuilder<B extends CommandBuilder<B, P>, P> {

	/**
	 * Each subclass must assign this before calling routeTo or build, because both methods use it
	 * directly.
	 */
	protected StringBuilder builder;

	public abstract B withParameter(P parameter, String value);

	public abstract B withParameter(P parameter, int value);

	public abstract B withParameter(P parameter, boolean value);

	protected String yesOrNo(boolean value) {
		return value ? "YES" : "NO";
	}

	/**
	 * Routes the command to another server: the text becomes "SERVER: COMMAND".
	 */
	public void routeTo(String server) {
		// Every call adds one more prefix. Routing "DEFINE STGRULE R1" to SERVER2 gives "SERVER2:
		// DEFINE STGRULE R1", and a second call would prefix that text again.
		builder.insert(0, server + ": ");
	}

	public String build() {
		return builder.toString();
	}
}
