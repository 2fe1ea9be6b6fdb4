package com.brinoro.task.distribution;

/**
 * How a scenario is distributed: its type ("none" = run here) and number of instances
 * (Integer.MAX_VALUE = infinite).
 */
public class DistributionInfo
{
	/**
	 * By default a scenario runs here, as one instance.
	 */
	private String type = "none";
	private int instances = 1;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public int getInstances()
	{
		return instances;
	}

	public void setInstances(int instances)
	{
		this.instances = instances;
	}
}
