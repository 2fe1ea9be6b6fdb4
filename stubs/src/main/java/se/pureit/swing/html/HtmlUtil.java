/* Stand-in for the PureIT Swing library (se.pureit): showing web pages. */
package se.pureit.swing.html;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/** Opens a URL in the browser the user chose. */
public final class HtmlUtil
{
	private HtmlUtil()
	{
	}

	/**
	 * Shows the page at url. browserExec "" (or null) and "System Default" use the desktop's browser
	 * (the internal viewer where the desktop has none), "Internal" a window of this program, anything
	 * else is a command (with its own arguments, if any) that is run with the URL as the last argument.
	 * Failures are shown in a message box over parent (which may be null).
	 */
	public static void showURL(Component parent, String url, String browserExec)
	{
		try
		{
			if (browserExec == null || browserExec.isEmpty() || browserExec.equals("System Default"))
			{
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				{
					Desktop.getDesktop().browse(new URL(url).toURI());
				}
				else
				{
					showInternal(parent, url);
				}
			}
			else if (browserExec.equals("Internal"))
			{
				showInternal(parent, url);
			}
			else
			{
				List<String> command = new ArrayList<>(Arrays.asList(browserExec.trim().split("\\s+")));
				command.add(url);
				new ProcessBuilder(command).inheritIO().start();
			}
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(parent, "Cannot show " + url + ":\n" + e.getMessage(), "Browser",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** A window of its own that shows the page. */
	private static void showInternal(Component parent, String url) throws Exception
	{
		JEditorPane page = new JEditorPane();
		page.setEditable(false);
		page.setPage(new URL(url));
		JFrame frame = new JFrame(url);
		frame.getContentPane().add(new JScrollPane(page));
		frame.setSize(700, 550);
		frame.setLocationRelativeTo(parent);
		frame.setVisible(true);
	}

	/** The text with the HTML special characters &amp;, &lt; and &gt; escaped. */
	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
