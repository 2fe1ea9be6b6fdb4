package com.brinoro.tools.gui.crawler;

import com.ideit.web.Reference;
import com.ideit.web.Resource;
import com.ideit.web.ResourceMetaData;
import com.ideit.web.WebTree;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import se.pureit.swing.treetable.TreeTableModel;

/**
 * Adapts a WebTree to the TreeTableModel interface.
 */
class WebTreeTableAdapter implements TreeTableModel,
                                     TreeModelListener {
    private static final int URLS_COLUMN=0;
    private static final int SIZE_COLUMN=1;
    private static final int LINKS_IN=2;
    private static final int LINKS_OUT=3;
    private static final int INLINED=4;

    private String[] columns={"URLs", "Size\n(bytes)", "Incoming\nLinks", "Outgoing\nLinks", "Inlined\nResources"};
    private Class[] columnClasses={TreeTableModel.class, Long.class, Integer.class, Integer.class, Integer.class};

    private WebTree webTree;

    WebTreeTableAdapter(WebTree webTree) {
        this.webTree=webTree;
        webTree.addTreeModelListener(this);
    }

    // Implements javax.swing.tree.TreeModel
    public Object getRoot() {
        return webTree.getRoot();
    }

    public Object getChild(Object parent, int index) {
        return webTree.getChild(parent, index);
    }

    public int getChildCount(Object parent) {
        return webTree.getChildCount(parent);
    }

    public boolean isLeaf(Object node) {
        return webTree.isLeaf(node);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        webTree.valueForPathChanged(path, newValue);
    }

    public int getIndexOfChild(Object parent, Object child) {
        return webTree.getIndexOfChild(parent, child);
    }

    public void addTreeModelListener(TreeModelListener l) {
        webTree.addTreeModelListener(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        webTree.removeTreeModelListener(l);
    }

    // Implements TreeTableModel
    public int getColumnCount() {
        return columns.length;
    }

    public String getColumnName(int column) {
        return columns[column];
    }

    public Class getColumnClass(int column) {
        return columnClasses[column];
    }

    public Object getValueAt(Object node, int column) {
        Resource resource=(Resource)node;

        int numOutgoing=0, numInline=0;
        Reference ref;

        if(column==SIZE_COLUMN) {
            ResourceMetaData metaData=(ResourceMetaData)resource.getMetaData();
            int length=metaData.getContentLength();

            if(length!=-1)
                return new Integer(length);
        } else if(column==LINKS_IN) {
            return new Integer(resource.getInArcIndices().length);
        } else if(column==LINKS_OUT || column==INLINED) {
            int[] outIndices=resource.getOutArcIndices();

            for(int i=0; i<outIndices.length; i++) {
                ref=(Reference)resource.getArc(outIndices[i]);

                // types 0 and 1 count as outgoing links, type 3 as inlined
                if(ref.getType()==0 || ref.getType()==1)
                    numOutgoing++;
                else if(ref.getType()==3)
                    numInline++;
            }

            if(column==LINKS_OUT)
                return new Integer(numOutgoing);
            else if(column==INLINED)
                return new Integer(numInline);

        }

        return null;
    }

    public boolean isCellEditable(Object node, int column) {
        return column==URLS_COLUMN;
    }

    public void setValueAt(Object aValue, Object node, int column) {
    }

    // Implements TreeModelListener
    public void treeNodesChanged(TreeModelEvent e) {
    }

    public void treeNodesInserted(TreeModelEvent e) {
    }

    public void treeNodesRemoved(TreeModelEvent e) {
        System.out.println("WebTreeTableAdapter: internal error: received treeNodesRemoved: "+e);
    }

    public void treeStructureChanged(TreeModelEvent e) {
    }
}
