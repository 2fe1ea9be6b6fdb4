/* Stand-in for the PureIT Swing library (se.pureit): follows look and feel changes. */
package se.pureit.swing.plaf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Registered with UIManager: redraws its component when the look and feel changes. */
public class UISwitchListener implements PropertyChangeListener
{
	private final JComponent component;

	public UISwitchListener(JComponent component)
	{
		this.component = component;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		if ("lookAndFeel".equals(e.getPropertyName()))
		{
			SwingUtilities.updateComponentTreeUI(component);
		}
	}
}
