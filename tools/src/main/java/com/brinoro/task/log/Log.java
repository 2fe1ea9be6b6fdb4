package com.brinoro.task.log;

/**
 * Task log.
 */
public interface Log
{
	void info(String message);

	void error(String message);

	/**
	 * @param level log4j level value, e.g. Level.INFO_INT.
	 */
	void setLogLevel(int level);
}
