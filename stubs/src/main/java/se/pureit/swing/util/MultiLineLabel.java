/* Stand-in for the PureIT Swing library (se.pureit): a label of several lines. */
package se.pureit.swing.util;

import javax.swing.JLabel;

/** A label that shows its text on several lines, broken where the text has line breaks. */
public class MultiLineLabel extends JLabel
{
	public MultiLineLabel(String text)
	{
		super("<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</html>");
	}
}
