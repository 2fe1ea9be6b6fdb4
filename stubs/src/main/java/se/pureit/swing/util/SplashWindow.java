/* Stand-in for the PureIT Swing library (se.pureit): the start-up splash window. */
package se.pureit.swing.util;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import se.pureit.swing.icons.IconFactory;

/**
 * A small undecorated window shown while a tool starts: an icon, a line of text naming the current
 * step and a progress bar that advances with each step.
 */
public class SplashWindow extends JWindow
{
	private final JLabel text = new JLabel(" ");
	private final JProgressBar progress;

	/**
	 * @param iconName the icon (an IconFactory name), or null for none
	 * @param steps the number of setText calls the start-up makes
	 */
	public SplashWindow(String iconName, int steps)
	{
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(12, 12, 12, 12)));
		Icon icon = iconName == null ? null : IconFactory.getInstance().getIcon(iconName);
		if (icon != null)
		{
			panel.add(new JLabel(icon), BorderLayout.NORTH);
		}
		progress = new JProgressBar(0, steps);
		panel.add(text, BorderLayout.CENTER);
		panel.add(progress, BorderLayout.SOUTH);
		setContentPane(panel);
		pack();
		setSize(Math.max(getWidth(), 320), getHeight());
		setLocationRelativeTo(null);
	}

	/** Shows the text as the current step and advances the progress; may be called from any thread. */
	public void setText(String message)
	{
		SwingUtilities.invokeLater(() ->
		{
			text.setText(message);
			progress.setValue(progress.getValue() + 1);
		});
	}
}
