/* Stand-in for the PureIT Swing library (se.pureit): switching the look and feel. */
package se.pureit.swing.plaf;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Switches the look and feel by its name or class name. */
public final class LFUtil
{
	private LFUtil()
	{
	}

	/**
	 * Sets the look and feel named name (an installed look and feel's name, or a class name) and, when
	 * updateUI is true, redraws the frame with it. An empty name changes nothing.
	 *
	 * @throws Exception when no such look and feel can be set up
	 */
	public static void setLookAndFeel(JFrame frame, String name, boolean updateUI) throws Exception
	{
		if (name.isEmpty())
		{
			return;
		}
		UIManager.setLookAndFeel(className(name));
		if (updateUI)
		{
			SwingUtilities.updateComponentTreeUI(frame);
			frame.validate();
		}
	}

	/** The class name of the installed look and feel called name, else name itself. */
	static String className(String name)
	{
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
		{
			if (info.getName().equals(name))
			{
				return info.getClassName();
			}
		}
		return name;
	}
}
