package com.brinoro.task.log;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Creates task logs over log4j.
 */
public class LogHandler
{
	private static final String CONSOLE = "console";

	/**
	 * Returns a log over the log4j logger of that name.
	 */
	public static Log createLogger(String name)
	{
		// log4j returns the same Logger for the same name, so logs of one name share its level and
		// appenders.
		return new Log4JImpl(Logger.getLogger(name));
	}

	/**
	 * Makes the log write to the console with the given log4j pattern layout.
	 * A log that writes to the console already is left as it is, so that a logger
	 * created again by name does not print each line twice.
	 */
	public static void addConsoleHandler(Log log, String pattern)
	{
		// A Log not made by createLogger fails here with a ClassCastException.
		Logger logger = ((Log4JImpl) log).getLogger();
		if (logger.getAppender(CONSOLE) == null)
		{
			ConsoleAppender appender = new ConsoleAppender(new PatternLayout(pattern));
			// The check above looks for this name, so a second call adds no second console
			// appender.
			appender.setName(CONSOLE);
			logger.addAppender(appender);
		}
	}
}
