/* Stand-in for the PureIT Swing library (se.pureit): a table whose columns fit their contents. */
package se.pureit.swing.table;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table that, once a resize column is named, keeps the other columns as wide as their header
 * and cells need (growing as rows come) and gives the rest of the width to the resize column.
 */
public class FitTable extends JTable
{
	private static final int PAD = 4;

	private int resizeColumn;
	private boolean fitting;

	/** A table on the model; null gives an empty model. */
	public FitTable(TableModel model)
	{
		super(model);
	}

	/** Names the column (model index) that takes the width the others leave. */
	public void setResizeColumn(int column)
	{
		resizeColumn = column;
		fitting = true;
		fitColumns(0, getRowCount() - 1, false);
		revalidate();
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		super.tableChanged(e);
		if (fitting && e.getType() != TableModelEvent.DELETE)
		{
			boolean newColumns = e.getFirstRow() == TableModelEvent.HEADER_ROW;
			fitColumns(newColumns ? 0 : e.getFirstRow(), Math.min(e.getLastRow(), getRowCount() - 1), !newColumns);
		}
	}

	@Override
	public void doLayout()
	{
		int view = fitting ? convertColumnIndexToView(resizeColumn) : -1;
		if (view < 0 || getTableHeader() != null && getTableHeader().getResizingColumn() != null)
		{
			super.doLayout();
			return;
		}
		TableColumn column = getColumnModel().getColumn(view);
		int others = getColumnModel().getTotalColumnWidth() - column.getWidth();
		column.setWidth(Math.max(column.getMinWidth(), getWidth() - others));
	}

	/**
	 * Sizes the columns other than the resize column to their cells in rows first..last; grow keeps
	 * a column at least as wide as it is, otherwise its header width is the start.
	 */
	private void fitColumns(int first, int last, boolean grow)
	{
		TableColumnModel columns = getColumnModel();
		for (int c = 0; c < columns.getColumnCount(); c++)
		{
			TableColumn column = columns.getColumn(c);
			if (column.getModelIndex() == resizeColumn)
			{
				continue;
			}
			int width = grow ? column.getPreferredWidth() : headerWidth(column, c);
			for (int r = first; r <= last; r++)
			{
				width = Math.max(width, prepareRenderer(getCellRenderer(r, c), r, c).getPreferredSize().width + PAD);
			}
			column.setPreferredWidth(width);
			column.setWidth(width);
		}
	}

	private int headerWidth(TableColumn column, int c)
	{
		TableCellRenderer renderer = column.getHeaderRenderer();
		if (renderer == null)
		{
			renderer = getTableHeader().getDefaultRenderer();
		}
		return renderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, c).getPreferredSize().width + PAD;
	}
}
