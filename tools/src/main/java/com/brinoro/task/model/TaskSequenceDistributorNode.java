/*
 * A scenario node: a task sequence that also carries its distribution settings.
 */
package com.brinoro.task.model;

import com.brinoro.task.distribution.DistributionInfo;

/**
 * A scenario: a sequence with its distribution information.
 */
public class TaskSequenceDistributorNode extends TaskSequenceNode
{
	/**
	 * Created with each node and never reassigned, so getDistributionInfo never returns null.
	 */
	private DistributionInfo distributionInfo = new DistributionInfo();

	public TaskSequenceDistributorNode(String name)
	{
		super(name);
	}

	public DistributionInfo getDistributionInfo()
	{
		return distributionInfo;
	}
}
