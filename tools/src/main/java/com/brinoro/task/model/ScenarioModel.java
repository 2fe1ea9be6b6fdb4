package com.brinoro.task.model;

import com.brinoro.task.api.Task;
import com.brinoro.task.datasource.DataSourceModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A scenario document: the scenario tree, the task types its file named and its parameter generators.
 * The task class loader, the system task types and the generic mapping of old class paths are shared
 * by all models.
 */
public class ScenarioModel
{
	/**
	 * Shared by all models. A later change affects only task types created after it.
	 */
	private static ClassLoader taskClassLoader = ScenarioModel.class.getClassLoader();
	private static Vector systemTaskTypes = new Vector();
	private static Map<String, String> genericTasksMapping = Collections.emptyMap();

	private ScenarioTreeModel scenarioTreeModel = new ScenarioTreeModel();
	private Vector taskTypes = new Vector();
	private DataSourceModel dataSourceModel = new DataSourceModel();

	public static ClassLoader getTaskClassLoader()
	{
		return taskClassLoader;
	}

	public static void setTaskClassLoader(ClassLoader classLoader)
	{
		taskClassLoader = classLoader;
	}

	/**
	 * Makes a prototype task node for each class name, see {@link #createTaskType(String)}.
	 */
	public static void setSystemTaskTypes(String[] classNames)
	{
		Vector types = new Vector();
		for (String className : classNames)
		{
			types.add(createTaskType(className));
		}
		// A new Vector replaces the old one, so a caller still holding the old one sees no change.
		systemTaskTypes = types;
	}

	/**
	 * @param mapping Old task class path to the class path that replaces it.
	 */
	public static void setGenericTasksMapping(Map<String, String> mapping)
	{
		genericTasksMapping = mapping;
	}

	/**
	 * The class path that replaces the given one, else the given one.
	 */
	public static String getMappedClassPath(String classPath)
	{
		String mapped = genericTasksMapping.get(classPath);
		// The mapping is applied once, not chained: with a→b and b→c, a gives b.
		return mapped != null ? mapped : classPath;
	}

	/**
	 * True when every system task type could be loaded.
	 */
	public static boolean isSystemTaskTypesVerified()
	{
		// An empty list of system task types counts as verified.
		for (Object type : systemTaskTypes)
		{
			if (!((TaskNode) type).isVerified())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes the prototype task node of a task class: named after the class, with the parameters the
	 * task declares. The node is verified when the class could be loaded (with the task class loader)
	 * and instantiated as a {@link Task}; else it holds the reason.
	 */
	public static TaskNode createTaskType(String classPath)
	{
		// The node name is the text after the last dot: "com.x.MyTask" gives "MyTask". A path with
		// no dot gives the whole path (-1 + 1 = 0).
		TaskNode node = new TaskNode(classPath.substring(classPath.lastIndexOf('.') + 1), classPath);
		try
		{
			// Static initializers run here. Their failures (ExceptionInInitializerError, a
			// LinkageError) leave the node unverified instead of propagating.
			Class<?> taskClass = Class.forName(classPath, true, taskClassLoader);
			// A class that is not a Task gives a ClassCastException. A class without a no-argument
			// constructor gives a NoSuchMethodException. Both are caught below.
			Task task = (Task) taskClass.getDeclaredConstructor().newInstance();
			for (TaskParameter param : task.getParameters())
			{
				node.getTaskParameters().add(param.copy());
			}
			node.setVerified(true, null);
		}
		catch (Exception | LinkageError e)
		{
			node.setVerified(false, e.toString());
		}
		return node;
	}

	public ScenarioTreeModel getScenarioTreeModel()
	{
		return scenarioTreeModel;
	}

	public DataSourceModel getDataSourceModel()
	{
		return dataSourceModel;
	}

	/**
	 * True when the model holds at least one scenario.
	 */
	public boolean hasContent()
	{
		return ((AbstractInfoNode) scenarioTreeModel.getRoot()).getChildCount() > 0;
	}

	/**
	 * Adds parts of another model to this one; the scenarios are moved out of the other model.
	 * @param elements Flags: 1 task types (those not yet here), 2 scenarios, 4 parameter generators.
	 */
	public void importScenarioModel(ScenarioModel other, int elements)
	{
		// The flags combine, e.g. 3 imports task types and scenarios, and 7 imports all three.
		if ((elements & 1) != 0)
		{
			for (Object type : other.taskTypes)
			{
				// A type whose class path is already here keeps this model's node. An added type
				// is the other model's node object itself.
				if (!hasTaskType(((TaskNode) type).getClassPath()))
				{
					taskTypes.add(type);
				}
			}
		}
		if ((elements & 2) != 0)
		{
			AbstractInfoNode otherRoot = (AbstractInfoNode) other.scenarioTreeModel.getRoot();
			// This relies on addDistributorNode taking child 0 out of the other tree; if it did
			// not, this loop would never end.
			while (otherRoot.getChildCount() > 0)
			{
				scenarioTreeModel.addDistributorNode((TaskSequenceDistributorNode) otherRoot.getChildAt(0));
			}
		}
		if ((elements & 4) != 0)
		{
			for (Map.Entry<String, List<String>> generator : other.dataSourceModel.getGenerators().entrySet())
			{
				// A generator of the same name here is replaced, and its position is reset.
				dataSourceModel.addGenerator(generator.getKey(), generator.getValue());
			}
		}
	}

	private boolean hasTaskType(String classPath)
	{
		for (Object type : taskTypes)
		{
			if (((TaskNode) type).getClassPath().equals(classPath))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The verified system task types followed by the model's own verified task types.
	 */
	public Vector getAllVerifiedTaskTypes()
	{
		Vector verified = new Vector();
		// System types come first, so they are listed before the model's own.
		for (Vector types : new Vector[] { systemTaskTypes, taskTypes })
		{
			for (Object type : types)
			{
				if (((TaskNode) type).isVerified())
				{
					verified.add(type);
				}
			}
		}
		return verified;
	}

	/**
	 * The task types the model's file named (prototype task nodes); the list itself, not a copy.
	 */
	public Vector getTaskTypes()
	{
		return taskTypes;
	}
}
