package com.brinoro.task.tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The task types every scenario model knows: the HTTP tasks.
 */
public class SystemTasksHandler
{
	private static final String NEW_PACKAGE = "com.brinoro.task.tasks.newhttp.";
	private static final String OLD_PACKAGE = "com.brinoro.task.tasks.http.";

	/**
	 * HttpPostBinaryContentTask exists only in the new package, so it has no entry in OLD_TASKS.
	 */
	private static final String[] TASKS = { "HttpInitTask", "HttpGetTask", "HttpPostTask", "HttpPostFileTask",
			"HttpPostContentTask", "HttpPostBinaryContentTask", "HttpPostSOAPTask" };

	/** The old (version 3.1) HTTP tasks that the new ones replace. */
	private static final String[] OLD_TASKS = { "HttpInitTask", "HttpGetTask", "HttpPostTask", "HttpPostFileTask",
			"HttpPostContentTask", "HttpPostSOAPTask" };

	/**
	 * The class names of the system task types.
	 */
	public static String[] getSystemTaskTypes()
	{
		String[] classNames = new String[TASKS.length];
		for (int i = 0; i < TASKS.length; i++)
		{
			classNames[i] = NEW_PACKAGE + TASKS[i];
		}
		return classNames;
	}

	/**
	 * Maps each old HTTP task class name to the new task class of the same name.
	 */
	public static Map<String, String> getGenericTasksMapping()
	{
		// A LinkedHashMap keeps the mapping in the order of OLD_TASKS.
		Map<String, String> mapping = new LinkedHashMap<String, String>();
		for (String task : OLD_TASKS)
		{
			mapping.put(OLD_PACKAGE + task, NEW_PACKAGE + task);
		}
		return mapping;
	}
}
