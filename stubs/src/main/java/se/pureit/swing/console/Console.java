/* Stand-in for the PureIT Swing library (se.pureit): the debug console window. */
package se.pureit.swing.console;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The debug window: a text area that shows what the program writes to System.out and System.err,
 * as the output destination says. The last console created is the one getConsole() returns.
 */
public class Console extends JFrame
{
	/** Output goes to the standard streams only. */
	public static final String STANDARD = "console";
	/** Output goes to the debug window only. */
	public static final String WINDOW = "window";
	/** Output goes to both. */
	public static final String BOTH = "both";

	private static Console console;
	private static final PrintStream stdOut = System.out;
	private static final PrintStream stdErr = System.err;

	private final JTextArea text = new JTextArea(25, 80);

	public Console(String title)
	{
		super(title);
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		pack();
		console = this;
	}

	/** The console created last, or null when there is none. */
	public static Console getConsole()
	{
		return console;
	}

	/**
	 * Routes System.out and System.err: "window" into this window only, "both" into the window and the
	 * standard streams, "console" (or "", never chosen) to the standard streams only.
	 */
	public void setOutputDestination(String dest)
	{
		boolean window = WINDOW.equals(dest) || BOTH.equals(dest);
		boolean both = BOTH.equals(dest);
		System.setOut(window ? stream(both ? stdOut : null) : stdOut);
		System.setErr(window ? stream(both ? stdErr : null) : stdErr);
	}

	/** A stream that appends to the text area and, when copy is not null, also writes to copy. */
	private PrintStream stream(PrintStream copy)
	{
		return new PrintStream(new OutputStream()
		{
			@Override
			public void write(int b)
			{
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len)
			{
				if (copy != null)
				{
					copy.write(b, off, len);
				}
				String s = new String(b, off, len, Charset.defaultCharset());
				SwingUtilities.invokeLater(() -> text.append(s));
			}
		}, true);
	}
}
