/* Stand-in for the JClass chart library (com.klg.jclass): a user interaction binding. */
package com.klg.jclass.chart;

/** Binds a mouse modifier mask to a chart action; the stand-in chart takes no mouse actions, so it keeps nothing. */
public class EventTrigger
{
	public EventTrigger(int modifiers, int action)
	{
	}
}
