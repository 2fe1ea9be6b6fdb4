/* Stand-in for the PureIT Swing library (se.pureit): a number cell renderer. */
package se.pureit.swing.table;

import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows numbers right-aligned with thousands grouping (e.g. 12,345). */
public class PureNumberCellRenderer extends DefaultTableCellRenderer
{
	private final NumberFormat format = NumberFormat.getNumberInstance();
	private final boolean blankZero;

	private PureNumberCellRenderer(boolean blankZero)
	{
		this.blankZero = blankZero;
		setHorizontalAlignment(RIGHT);
	}

	/**
	 * Makes the table show its Number columns with this renderer.
	 * @param blankZero true shows zero as an empty cell
	 */
	public static void setPureNumberCellRenderer(JTable table, boolean blankZero)
	{
		PureNumberCellRenderer renderer = new PureNumberCellRenderer(blankZero);
		for (Class<?> c : new Class<?>[] { Number.class, Double.class, Float.class })
		{
			table.setDefaultRenderer(c, renderer);
		}
	}

	@Override
	protected void setValue(Object value)
	{
		boolean blank = value == null || blankZero && ((Number) value).doubleValue() == 0;
		setText(blank ? "" : format.format(value));
	}
}
