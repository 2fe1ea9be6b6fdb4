package com.brinoro.task.runtime.exec;

import com.brinoro.task.api.Task;
import com.brinoro.task.datasource.DataSourceModel;
import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskSequenceDistributorNode;
import com.brinoro.task.model.TaskSequenceNode;
import com.brinoro.task.runtime.PreparedScenario;
import com.brinoro.task.runtime.PreparedScenario.ExecNode;
import com.brinoro.task.runtime.TaskException;

/**
 * Prepares a scenario for execution: loads the task class of each task node.
 */
public class ScenarioPreparer
{
	private ClassLoader classLoader;
	private TaskSequenceDistributorNode scenario;
	private DataSourceModel dataSourceModel;

	/**
	 * @param classLoader Loads the task classes.
	 */
	public ScenarioPreparer(ClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}

	/**
	 * Sets the scenario to prepare and the parameter generators its runs take values from.
	 */
	public void init(TaskSequenceDistributorNode scenario, DataSourceModel dataSourceModel)
	{
		this.scenario = scenario;
		this.dataSourceModel = dataSourceModel;
	}

	/**
	 * @throws TaskException if a task class cannot be loaded or is not a task.
	 */
	public PreparedScenario prepare() throws TaskException
	{
		return new PreparedScenario(build(scenario), dataSourceModel);
	}

	/**
	 * A task node becomes a leaf with iterations 1. Anything else is taken as a sequence, and
	 * another node type fails the cast with ClassCastException.
	 */
	private ExecNode build(Object node) throws TaskException
	{
		if (node instanceof TaskNode)
		{
			TaskNode taskNode = (TaskNode) node;
			return new ExecNode(taskNode.getName(), 1, taskNode, load(taskNode));
		}
		TaskSequenceNode seq = (TaskSequenceNode) node;
		ExecNode execNode = new ExecNode(seq.getName(), seq.getIterations(), null, null);
		for (int i = 0; i < seq.getChildCount(); i++)
		{
			execNode.getChildren().add(build(seq.getChildAt(i)));
		}
		return execNode;
	}

	private Task load(TaskNode taskNode) throws TaskException
	{
		// The class path goes through the model's mapping before loading.
		String classPath = ScenarioModel.getMappedClassPath(taskNode.getClassPath());
		try
		{
			// The class is initialized and needs an accessible no-argument constructor. A class
			// that does not implement Task fails the cast here.
			return (Task) Class.forName(classPath, true, classLoader).getDeclaredConstructor().newInstance();
		}
		catch (Exception | LinkageError ex)
		{
			throw new TaskException("Task '" + taskNode.getName() + "': cannot load " + classPath + ": " + ex, ex);
		}
	}
}
