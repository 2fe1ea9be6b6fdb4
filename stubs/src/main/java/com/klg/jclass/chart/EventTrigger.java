/* Stand-in for the JClass chart library (com.klg.jclass): a user interaction binding. */
package com.klg.jclass.chart;

/** Binds a mouse modifier mask to a chart action; the stand-in chart only keeps it. */
public class EventTrigger
{
	private final int modifiers;
	private final int action;

	public EventTrigger(int modifiers, int action)
	{
		this.modifiers = modifiers;
		this.action = action;
	}
}
