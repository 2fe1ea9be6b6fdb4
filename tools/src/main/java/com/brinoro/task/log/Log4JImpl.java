/*
 * Passes each task log call straight to one log4j logger, and lets LogHandler in this package
 * reach that logger to attach a console appender.
 */
package com.brinoro.task.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Task log written to a log4j logger.
 */
public class Log4JImpl implements Log
{
	private Logger logger;

	public Log4JImpl(Logger logger)
	{
		this.logger = logger;
	}

	Logger getLogger()
	{
		return logger;
	}

	public void info(String message)
	{
		logger.info(message);
	}

	public void error(String message)
	{
		logger.error(message);
	}

	public void setLogLevel(int level)
	{
		// Level.toLevel turns an unknown int into DEBUG.
		logger.setLevel(Level.toLevel(level));
	}
}
