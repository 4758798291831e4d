package com.tivoli.dsm.cloud.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host's logging library: hands every call on to java.util.logging, under the
 * logger of the source's class. The source is an object or a Class.
 */
public final class Log {

	private Log() {
	}

	public static void entry(Object source, String method) {
		log(Level.FINER, source, method, "ENTRY");
	}

	public static void entry(Object source, String method, String format, Object... args) {
		log(Level.FINER, source, method, "ENTRY " + format(format, args));
	}

	public static void exit(Object source, String method) {
		log(Level.FINER, source, method, "RETURN");
	}

	public static void exit(Object source, String method, Object result) {
		log(Level.FINER, source, method, "RETURN " + result);
	}

	public static void trace(Object source, String method, String format, Object... args) {
		log(Level.FINE, source, method, format(format, args));
	}

	public static void exception(Object source, String method, Throwable throwable) {
		String name = className(source);
		Logger.getLogger(name).logp(Level.WARNING, name, method, throwable.toString(), throwable);
	}

	// Text logged without arguments is taken as it is, so a '%' in it does no harm.
	private static String format(String format, Object... args) {
		return args.length == 0 ? format : String.format(format, args);
	}

	private static void log(Level level, Object source, String method, String message) {
		String name = className(source);
		Logger.getLogger(name).logp(level, name, method, message);
	}

	private static String className(Object source) {
		return (source instanceof Class ? (Class<?>) source : source.getClass()).getName();
	}
}
