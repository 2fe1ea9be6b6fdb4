/* Stand-in for the PureIT Swing library (se.pureit): the look and feel chooser. */
package se.pureit.swing.plaf;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A choice among the installed look and feels; apply() switches the frame to the chosen one.
 */
public class LFPanel extends JPanel
{
	private final JFrame frame;
	private final JComboBox<String> choice = new JComboBox<>();

	/**
	 * @param frame the frame to switch
	 * @param applyAtOnce not used by this stand-in: the choice always takes effect on apply()
	 */
	public LFPanel(JFrame frame, boolean applyAtOnce)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.frame = frame;
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
		{
			choice.addItem(info.getName());
		}
		add(choice);
		setLookAndFeel("");
	}

	/** The chosen look and feel's name. */
	public String getLookAndFeel()
	{
		return (String) choice.getSelectedItem();
	}

	/** Selects the look and feel with this name or class name; "" or an unknown one selects the current one. */
	public void setLookAndFeel(String name)
	{
		String className = name.isEmpty() ? UIManager.getLookAndFeel().getClass().getName() : LFUtil.className(name);
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
		{
			if (info.getClassName().equals(className))
			{
				choice.setSelectedItem(info.getName());
				return;
			}
		}
		if (!name.isEmpty())
		{
			setLookAndFeel("");
		}
	}

	/** Switches the frame to the chosen look and feel, if it is not the current one. */
	public void apply()
	{
		if (LFUtil.className(getLookAndFeel()).equals(UIManager.getLookAndFeel().getClass().getName()))
		{
			return;
		}
		try
		{
			LFUtil.setLookAndFeel(frame, getLookAndFeel(), true);
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(frame, "Cannot use the look and feel " + getLookAndFeel() + ": " + e,
					"Look and feel", JOptionPane.ERROR_MESSAGE);
		}
	}
}
