/* Stand-in for the PureIT Swing library (se.pureit): a table whose first column is a tree. */
package se.pureit.swing.treetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import se.pureit.swing.table.FitTable;

/**
 * A tree table: the table's rows are the visible rows of a JTree built on the model; the column
 * of class TreeTableModel.class draws that tree (clicks there expand, collapse and select), the
 * other columns show the model's values for the row's node. The tree's selection and the table's
 * row selection follow each other; the rows follow the model's changes.
 */
public class PureTreeTable extends FitTable
{
	private final TreeTableModel treeModel;
	private final TreeCell tree;
	private final RowModel rows = new RowModel();
	private boolean syncing;
	private boolean rowsPending;

	public PureTreeTable(TreeTableModel model)
	{
		super(null);
		treeModel = model;
		tree = new TreeCell(model);
		tree.setRowHeight(getRowHeight());
		setModel(rows);
		setDefaultRenderer(TreeTableModel.class, tree);
		model.addTreeModelListener(rows);
		tree.addTreeExpansionListener(rows);
		tree.addTreeSelectionListener(e -> syncTableSelection());
		getSelectionModel().addListSelectionListener(e -> syncTreeSelection());
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				forwardToTree(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				forwardToTree(e);
			}
		});
	}

	/** The tree drawn in the tree column; its path components are the model's nodes. */
	public JTree getTree()
	{
		return tree;
	}

	/** A new scroll pane showing this table. */
	public JScrollPane getScrollPane()
	{
		return new JScrollPane(this);
	}

	@Override
	public void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);
		if (tree != null)
		{
			tree.setRowHeight(rowHeight);
		}
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		if (tree != null)
		{
			tree.updateUI();
		}
	}

	/** Passes a mouse event in the tree column to the tree, in the tree's coordinates. */
	private void forwardToTree(MouseEvent e)
	{
		int column = columnAtPoint(e.getPoint());
		if (column < 0 || getColumnClass(column) != TreeTableModel.class)
		{
			return;
		}
		Rectangle cell = getCellRect(0, column, true);
		tree.dispatchEvent(new MouseEvent(tree, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX() - cell.x, e.getY(),
			e.getClickCount(), false, e.getButton()));
	}

	/** Selects in the tree the rows selected in the table. */
	private void syncTreeSelection()
	{
		if (!syncing)
		{
			syncing = true;
			tree.setSelectionRows(getSelectedRows());
			syncing = false;
		}
	}

	/** Selects in the table the rows selected in the tree. */
	private void syncTableSelection()
	{
		if (!syncing)
		{
			syncing = true;
			clearSelection();
			int[] selected = tree.getSelectionRows();
			for (int i = 0; selected != null && i < selected.length; i++)
			{
				addRowSelectionInterval(selected[i], selected[i]);
			}
			syncing = false;
		}
	}

	/**
	 * The tree's rows changed. The table is told later on the event thread, once the tree itself has
	 * taken the change in (its listeners may run after ours); changes until then are told at once.
	 */
	private void rowsChanged()
	{
		if (!rowsPending)
		{
			rowsPending = true;
			SwingUtilities.invokeLater(() ->
			{
				rowsPending = false;
				syncing = true;
				rows.fireTableDataChanged();
				syncing = false;
				syncTableSelection();
			});
		}
	}

	/** The table's view of the tree: one row per visible tree row. */
	private class RowModel extends AbstractTableModel implements TreeModelListener, TreeExpansionListener
	{
		@Override
		public int getRowCount()
		{
			return tree.getRowCount();
		}

		@Override
		public int getColumnCount()
		{
			return treeModel.getColumnCount();
		}

		@Override
		public String getColumnName(int column)
		{
			return treeModel.getColumnName(column);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return treeModel.getColumnClass(column);
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			return treeModel.getValueAt(tree.getPathForRow(row).getLastPathComponent(), column);
		}

		/** Cells of the tree column are never edited: clicks there go to the tree. */
		@Override
		public boolean isCellEditable(int row, int column)
		{
			return getColumnClass(column) != TreeTableModel.class
				&& treeModel.isCellEditable(tree.getPathForRow(row).getLastPathComponent(), column);
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			treeModel.setValueAt(value, tree.getPathForRow(row).getLastPathComponent(), column);
		}

		@Override
		public void treeNodesChanged(TreeModelEvent e)
		{
			rowsChanged();
		}

		@Override
		public void treeNodesInserted(TreeModelEvent e)
		{
			rowsChanged();
		}

		@Override
		public void treeNodesRemoved(TreeModelEvent e)
		{
			rowsChanged();
		}

		@Override
		public void treeStructureChanged(TreeModelEvent e)
		{
			rowsChanged();
		}

		@Override
		public void treeExpanded(TreeExpansionEvent e)
		{
			rowsChanged();
		}

		@Override
		public void treeCollapsed(TreeExpansionEvent e)
		{
			rowsChanged();
		}
	}

	/**
	 * The tree as the renderer of the tree column: it is as tall as the table and is shifted up so
	 * that the asked-for row falls into the cell.
	 */
	private class TreeCell extends JTree implements TableCellRenderer
	{
		private int visibleRow;

		TreeCell(TreeTableModel model)
		{
			super(model);
		}

		@Override
		public void setBounds(int x, int y, int width, int height)
		{
			super.setBounds(x, 0, width, PureTreeTable.this.getHeight());
		}

		@Override
		public void paint(Graphics g)
		{
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		/** The tool tip of the tree row under the point, which the table gives in cell coordinates. */
		@Override
		public String getToolTipText(MouseEvent e)
		{
			return super.getToolTipText(new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(),
				e.getY() + visibleRow * getRowHeight(), e.getClickCount(), false, e.getButton()));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			visibleRow = row;
			return this;
		}
	}
}
