/* Stand-in for the PureIT Swing library (se.pureit): a number cell renderer. */
package se.pureit.swing.table;

import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows numbers right-aligned with thousands grouping (e.g. 12,345). */
public class PureNumberCellRenderer extends DefaultTableCellRenderer
{
	private final NumberFormat format = NumberFormat.getNumberInstance();

	private PureNumberCellRenderer()
	{
		setHorizontalAlignment(RIGHT);
	}

	/**
	 * Makes the table show its Number columns (the tools' are Integer and Long) with this renderer.
	 * @param blankZero not used: both callers pass false, zero shows as 0
	 */
	public static void setPureNumberCellRenderer(JTable table, boolean blankZero)
	{
		table.setDefaultRenderer(Number.class, new PureNumberCellRenderer());
	}

	@Override
	protected void setValue(Object value)
	{
		setText(value == null ? "" : format.format(value));
	}
}
