package com.brinoro.task.model;

import java.util.Vector;

/**
 * Task node helpers.
 */
public class Util
{
	/**
	 * Finds the task node of a class, comparing class paths through the generic tasks mapping.
	 * @param verifiedNodes Task nodes to search.
	 * @return The node, or null if none matches.
	 */
	public static TaskNode getTaskNodeForClassPath(String className, Vector verifiedNodes)
	{
		// Both class paths are mapped before comparing, so names that map to the same class path
		// match; the first matching node is returned.
		String classPath = ScenarioModel.getMappedClassPath(className);
		for (Object o : verifiedNodes)
		{
			TaskNode node = (TaskNode) o;
			if (classPath.equals(ScenarioModel.getMappedClassPath(node.getClassPath())))
			{
				return node;
			}
		}
		return null;
	}
}
