/* Stand-in for the PureIT Swing library (se.pureit): a wait cursor over a busy frame. */
package se.pureit.swing.util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;

import javax.swing.JFrame;

/**
 * Shows a wait cursor over a frame, and keeps mouse clicks from its components, until dispose().
 * Uses the frame's glass pane.
 */
public class WaitIndicator
{
	private final Component glassPane;
	private final MouseAdapter blocker = new MouseAdapter()
	{
	};

	public WaitIndicator(JFrame frame)
	{
		glassPane = frame.getGlassPane();
		glassPane.addMouseListener(blocker);
		glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		glassPane.setVisible(true);
	}

	public void dispose()
	{
		glassPane.setVisible(false);
		glassPane.setCursor(null);
		glassPane.removeMouseListener(blocker);
	}
}
