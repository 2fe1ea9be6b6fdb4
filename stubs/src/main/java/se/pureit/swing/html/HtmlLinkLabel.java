/* Stand-in for the PureIT Swing library (se.pureit): a clickable link label. */
package se.pureit.swing.html;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A label that shows a URL as an underlined link. A click fires an ActionEvent whose action command is the URL.
 */
public class HtmlLinkLabel extends JLabel
{
	private final String url;

	public HtmlLinkLabel(String url)
	{
		super("<html><u>" + HtmlUtil.escape(url) + "</u></html>");
		this.url = url;
		setForeground(Color.BLUE);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				ActionEvent event = new ActionEvent(HtmlLinkLabel.this, ActionEvent.ACTION_PERFORMED, HtmlLinkLabel.this.url);
				for (ActionListener l : listenerList.getListeners(ActionListener.class))
				{
					l.actionPerformed(event);
				}
			}
		});
	}

	public void addActionListener(ActionListener l)
	{
		listenerList.add(ActionListener.class, l);
	}
}
