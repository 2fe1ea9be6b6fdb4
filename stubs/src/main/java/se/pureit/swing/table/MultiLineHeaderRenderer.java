/* Stand-in for the PureIT Swing library (se.pureit): a table header renderer for several lines. */
package se.pureit.swing.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a column header whose text may hold "\n" line breaks: each part on its own centred line,
 * drawn by the header's own renderer so the look stays that of the look and feel.
 */
public class MultiLineHeaderRenderer implements TableCellRenderer
{
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		String text = value == null ? "" : value.toString();
		String html = "<html><center>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</center></html>";
		return table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, html, isSelected, hasFocus, row, column);
	}
}
