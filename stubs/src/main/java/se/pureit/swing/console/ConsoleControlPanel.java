/* Stand-in for the PureIT Swing library (se.pureit): the console destination control. */
package se.pureit.swing.console;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A choice of where program output goes (see Console.setOutputDestination). A choice takes effect on the
 * console at once, and so does setOutputDestination (the properties dialog's reset).
 */
public class ConsoleControlPanel extends JPanel
{
	private static final String[] VALUES = {Console.STANDARD, Console.WINDOW, Console.BOTH};
	private static final String[] LABELS = {"Standard output", "Debug window", "Both"};

	private final JComboBox<String> choice = new JComboBox<>(LABELS);

	/**
	 * @param console The console to steer; null when the application has none (not the main frame).
	 */
	public ConsoleControlPanel(Console console)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		if (console != null)
		{
			choice.addActionListener(e -> console.setOutputDestination(getOutputDestination()));
		}
		add(choice);
	}

	/** The chosen destination: "console", "window" or "both". */
	public String getOutputDestination()
	{
		return VALUES[choice.getSelectedIndex()];
	}

	/** Selects the destination ("" or an unknown one means "console"); the selection applies it. */
	public void setOutputDestination(String dest)
	{
		int index = 0;
		for (int i = 0; i < VALUES.length; i++)
		{
			if (VALUES[i].equals(dest))
			{
				index = i;
			}
		}
		choice.setSelectedIndex(index);
	}

	@Override
	public void setToolTipText(String tip)
	{
		super.setToolTipText(tip);
		choice.setToolTipText(tip);
	}
}
