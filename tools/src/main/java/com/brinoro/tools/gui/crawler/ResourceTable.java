/*
 * Shows a list of Resource objects as a table of type icon, URL and size in bytes. setResources
 * replaces the model's list and fires a full data change, after which the table reads every cell
 * again through getValueAt.
 */
package com.brinoro.tools.gui.crawler;

import com.ideit.swing.web.ResourceIconFactory;
import com.ideit.web.Resource;
import com.ideit.web.ResourceMetaData;

import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import se.pureit.swing.table.FitTable;
import se.pureit.swing.table.PureNumberCellRenderer;

public class ResourceTable extends FitTable {

    ResourceTableModel model;

    public ResourceTable() {
        super(null);
        setShowGrid(false);
        PureNumberCellRenderer.setPureNumberCellRenderer(this, false);
        setRowHeight(18);
        setResizeColumn(1);

        model = new ResourceTableModel();
        setModel(model);
    }

    public void setResources(ArrayList al) {
        model.setResources(al);
    }

    class ResourceTableModel extends AbstractTableModel {

        ArrayList resources;

        void setResources(ArrayList l) {
            // Keeps the caller's list itself rather than a copy; later changes to that list are
            // not announced to the table.
            resources = l;
            fireTableDataChanged();
        }

        public String getColumnName(int column) {
            switch (column) {
            case 0: return "";
            case 1: return "URL";
            case 2: return "Size (bytes)";
            }
            return "";
        }

        /**
         * These column classes let the table choose an icon renderer for column 0 and a number
         * renderer for column 2.
         */
        public Class getColumnClass(int column) {
            switch (column) {
            case 0: return ImageIcon.class;
            case 1: return String.class;
            case 2: return Integer.class;
            }
            return Object.class;
        }

        public int getRowCount() {
            // Zero rows until the first setResources call.
            int size = 0;
            if (resources != null) 
                size = resources.size();
            return size;
        }

        public int getColumnCount() {
            return 3;
        }

        public Object getValueAt(int row, int column) {
            Resource r = (Resource)resources.get(row);
            switch (column) {
            case 0: return ResourceIconFactory.getResourceIcon(r);
            case 1: return r.getId();
            case 2:
                ResourceMetaData meta = r.getMetaData();
                int bytes = meta.getContentLength();
                // A negative content length returns null, so an unknown size such as -1 leaves the
                // size cell blank.
                if (bytes < 0) return null;
                return new Integer(bytes);
            }
            return null;
        }

    }

}
