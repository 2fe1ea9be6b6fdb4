/* Stand-in for the PureIT Swing library (se.pureit): small Swing helpers. */
package se.pureit.swing.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Small Swing helpers. */
public final class PureSwingUtil
{
	private static final String DISABLED = "PureSwingUtil.disabled";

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

	/** Disables every enabled component inside the panel, at any depth, and remembers them for enableComponents. */
	public static void disableComponents(JPanel panel)
	{
		List<Component> disabled = new ArrayList<>();
		collectEnabled(panel, disabled);
		for (Component c : disabled)
		{
			c.setEnabled(false);
		}
		panel.putClientProperty(DISABLED, disabled);
	}

	/** Enables again the components that disableComponents disabled, so the others stay disabled. */
	public static void enableComponents(JPanel panel)
	{
		List<?> disabled = (List<?>) panel.getClientProperty(DISABLED);
		if (disabled != null)
		{
			for (Object c : disabled)
			{
				((Component) c).setEnabled(true);
			}
			panel.putClientProperty(DISABLED, null);
		}
	}

	private static void collectEnabled(Container container, List<Component> found)
	{
		for (Component c : container.getComponents())
		{
			if (c.isEnabled())
			{
				found.add(c);
			}
			if (c instanceof Container)
			{
				collectEnabled((Container) c, found);
			}
		}
	}
}
