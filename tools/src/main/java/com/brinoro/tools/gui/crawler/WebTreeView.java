package com.brinoro.tools.gui.crawler;

import java.awt.BorderLayout;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.table.TableColumn;

import se.pureit.swing.table.MultiLineHeaderRenderer;
import se.pureit.swing.table.PureNumberCellRenderer;
import se.pureit.swing.treetable.PureTreeTable;
import se.pureit.swing.treetable.TreeTableModel;

public class WebTreeView extends JPanel {
    private PureTreeTable treeTable;

    public WebTreeView(TreeTableModel model) {
        setLayout(new BorderLayout());

        treeTable=new PureTreeTable(model);
        treeTable.setShowGrid(false);

        PureNumberCellRenderer.setPureNumberCellRenderer(treeTable, false);

        MultiLineHeaderRenderer renderer=new MultiLineHeaderRenderer();
        Enumeration e=treeTable.getColumnModel().getColumns();

        while(e.hasMoreElements()) {
            ((TableColumn)e.nextElement()).setHeaderRenderer(renderer);
        }

        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setRootVisible(true);
        treeTable.setResizeColumn(0);

        // Enable tool tips.
        ToolTipManager.sharedInstance().registerComponent(treeTable);

        add(treeTable.getScrollPane(), BorderLayout.CENTER);
    }

    public JTree getTree() {
        return treeTable.getTree();
    }
}
