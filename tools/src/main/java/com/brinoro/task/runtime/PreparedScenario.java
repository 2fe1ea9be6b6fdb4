package com.brinoro.task.runtime;

import com.brinoro.task.api.KeyValueVector;
import com.brinoro.task.api.Task;
import com.brinoro.task.datasource.DataSourceModel;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A scenario ready to run: its tree with a loaded task for each task node, and the
 * parameter values of the next run.
 */
public class PreparedScenario
{
	/**
	 * Matches ${name} with a non-empty name up to the first '}': "${user}" gives "user" as group
	 * 1, and "${}" does not match.
	 */
	private static final Pattern DYN_PARAM = Pattern.compile("\\$\\{([^}]+)\\}");

	private ExecNode root;
	private DataSourceModel dataSourceModel;

	public PreparedScenario(ExecNode root, DataSourceModel dataSourceModel)
	{
		this.root = root;
		this.dataSourceModel = dataSourceModel;
	}

	public ExecNode getScenarioExecNode()
	{
		return root;
	}

	/**
	 * Sets the parameter values of the next run: each task's defaults, overridden by the values
	 * (not null) of its task node, in which each <code>${name}</code> is replaced by the next value of the
	 * parameter generator <code>name</code> (one value per generator and run; left as it is
	 * when there is no such generator).
	 */
	public void applyDynParams()
	{
		// One map for the whole run, shared by all tasks, so every ${user} in one run gets the
		// same value.
		apply(root, new HashMap<String, String>());
	}

	private void apply(ExecNode node, Map<String, String> values)
	{
		// A sequence has no task and gets no parameters; its children are still visited.
		if (node.task != null)
		{
			// Keeps insertion order: the task's defaults first, overridden names keep their place,
			// and names the task lacks are appended.
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			for (TaskParameter p : node.task.getParameters())
			{
				params.put(p.getName(), p.getValue());
			}
			for (Object o : node.taskNode.getTaskParameters())
			{
				TaskParameter p = (TaskParameter) o;
				// A null value keeps the task's default.
				if (p.getValue() != null)
				{
					params.put(p.getName(), resolve(p.getValue(), values));
				}
			}
			// A new map on each run, so getParams holds only the last run's values.
			node.params = params;
		}
		for (ExecNode child : node.children)
		{
			apply(child, values);
		}
	}

	private Object resolve(Object value, Map<String, String> values)
	{
		if (value instanceof String)
		{
			return replace((String) value, values);
		}
		if (value instanceof StringBuffer)
		{
			// A new buffer, so the task node's text keeps its ${...} for later runs.
			return new StringBuffer(replace(value.toString(), values));
		}
		if (value instanceof KeyValueVector)
		{
			KeyValueVector kv = (KeyValueVector) value;
			// Keys are kept as they are; each value is resolved the same way, nested vectors
			// included.
			KeyValueVector copy = new KeyValueVector();
			for (int i = 0; i < kv.size(); i++)
			{
				copy.addKeyValue(kv.keyAt(i), resolve(kv.valueAt(i), values));
			}
			return copy;
		}
		// Integer and other values pass through unchanged.
		return value;
	}

	private String replace(String text, Map<String, String> values)
	{
		Matcher m = DYN_PARAM.matcher(text);
		StringBuffer buf = new StringBuffer();
		while (m.find())
		{
			String name = m.group(1);
			// The generator is asked once per name and run, even when it gives null.
			if (!values.containsKey(name))
			{
				values.put(name, dataSourceModel.getNextValue(name));
			}
			String v = values.get(name);
			// Without a value the placeholder text stays; quoteReplacement keeps '$' and '\' in a
			// value literal.
			m.appendReplacement(buf, Matcher.quoteReplacement(v != null ? v : m.group()));
		}
		// Adds the text after the last match, or the whole text when nothing matched.
		m.appendTail(buf);
		return buf.toString();
	}

	/**
	 * A node of a prepared scenario: a sequence (run its iterations) or a task.
	 */
	public static class ExecNode
	{
		private String name;
		private int iterations;
		private TaskNode taskNode;
		private Task task;
		/**
		 * Null until applyDynParams has run, and always null for a sequence.
		 */
		private Map<String, Object> params;
		private List<ExecNode> children = new ArrayList<ExecNode>();

		/**
		 * @param taskNode The task node, or null for a sequence.
		 * @param task The loaded task, or null for a sequence.
		 */
		public ExecNode(String name, int iterations, TaskNode taskNode, Task task)
		{
			this.name = name;
			this.iterations = iterations;
			this.taskNode = taskNode;
			this.task = task;
		}

		public String getName()
		{
			return name;
		}

		public int getIterations()
		{
			return iterations;
		}

		/**
		 * Returns the task, or null for a sequence.
		 */
		public Task getTask()
		{
			return task;
		}

		/**
		 * Returns the task's parameter values set by the last applyDynParams.
		 */
		public Map<String, Object> getParams()
		{
			return params;
		}

		public List<ExecNode> getChildren()
		{
			return children;
		}
	}
}
