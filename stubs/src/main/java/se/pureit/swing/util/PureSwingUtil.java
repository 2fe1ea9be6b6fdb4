/* Stand-in for the PureIT Swing library (se.pureit): small Swing helpers. */
package se.pureit.swing.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Small Swing helpers. */
public final class PureSwingUtil
{
	private PureSwingUtil()
	{
	}

	/** The combo box's value as text: what its editor holds when it is editable, else the selected item; null when none. */
	public static String getJComboBoxValue(JComboBox<?> combo)
	{
		Object value = combo.isEditable() ? combo.getEditor().getItem() : combo.getSelectedItem();
		return value == null ? null : value.toString();
	}

	/** The frame that the component is in (or is), or null. */
	public static Frame getFrame(Component c)
	{
		return c instanceof Frame ? (Frame) c : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, c);
	}

	/** Places the dialog in the middle of the frame (of the screen when frame is null). */
	public static void centerWindowOnWindow(JDialog dialog, Frame frame)
	{
		dialog.setLocationRelativeTo(frame);
	}

	public static void centerWindowOnScreen(JFrame frame)
	{
		frame.setLocationRelativeTo(null);
	}

	/** Disables every component inside the panel, at any depth. */
	public static void disableComponents(JPanel panel)
	{
		setEnabled(panel, false);
	}

	/** Enables every component inside the panel, at any depth. */
	public static void enableComponents(JPanel panel)
	{
		setEnabled(panel, true);
	}

	private static void setEnabled(Container container, boolean enabled)
	{
		for (Component c : container.getComponents())
		{
			c.setEnabled(enabled);
			if (c instanceof Container)
			{
				setEnabled((Container) c, enabled);
			}
		}
	}
}
