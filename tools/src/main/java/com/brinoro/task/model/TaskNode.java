package com.brinoro.task.model;

import java.util.Vector;

/**
 * A task: the class path of its task type and its parameters.
 * A node is verified when its task class could be loaded; else it holds the reason.
 */
public class TaskNode extends AbstractInfoNode
{
	private String classPath;
	private Vector taskParameters = new Vector();
	/**
	 * False until setVerified is called.
	 */
	private boolean verified;
	private String errorMsg;

	public TaskNode(String name, String classPath)
	{
		super(name);
		this.classPath = classPath;
	}

	public String getClassPath()
	{
		return classPath;
	}

	public Vector getTaskParameters()
	{
		return taskParameters;
	}

	public boolean isVerified()
	{
		return verified;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	/**
	 * @param errorMsg null when verified, else why the task class could not be loaded.
	 */
	public void setVerified(boolean verified, String errorMsg)
	{
		this.verified = verified;
		this.errorMsg = errorMsg;
	}

	/**
	 * Copy without parent or children, with copies of the parameters.
	 */
	public Object clone()
	{
		TaskNode copy = (TaskNode) super.clone();
		// Without a new Vector the copy would share this node's parameter list, so edits to one
		// task would change the other.
		copy.taskParameters = new Vector();
		for (Object p : taskParameters)
		{
			// Each parameter is copied too, so editing a new task's values leaves the task type it
			// was cloned from unchanged.
			copy.taskParameters.add(((TaskParameter) p).copy());
		}
		return copy;
	}
}
