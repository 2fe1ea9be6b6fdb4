/* Stand-in for the PureIT Swing library (se.pureit): a named command run by the ActionManager. */
package se.pureit.swing.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * What a named action does for one receiver (a frame or panel). Registered with an ActionManager, which
 * runs execute() when the action of the same name fires and this command is the active one for it.
 * Changes of the enabled state are reported as the "enabled" property, so the menu items and buttons
 * of the action follow them.
 */
public abstract class ActionCommand
{
	private final Object receiver;
	private final String commandName;
	private boolean enabled = true;
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

	public ActionCommand(Object receiver, String commandName)
	{
		this.receiver = receiver;
		this.commandName = commandName;
	}

	/** Does the command's work. */
	public abstract void execute();

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		boolean old = this.enabled;
		this.enabled = enabled;
		changes.firePropertyChange("enabled", old, enabled);
	}

	public Object getReceiver()
	{
		return receiver;
	}

	public String getCommandName()
	{
		return commandName;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		changes.addPropertyChangeListener(listener);
	}
}
