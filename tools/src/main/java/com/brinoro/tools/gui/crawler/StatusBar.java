package com.brinoro.tools.gui.crawler;

import com.ideit.graph.GraphModelEvent;
import com.ideit.graph.GraphModelListener;
import com.ideit.job.QueueEvent;
import com.ideit.job.QueueListener;
import com.ideit.web.Resource;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import se.pureit.swing.icons.StdIconFactory;
import se.pureit.util.i18n.I18N;

/**
 * The StatusBar is a component that presents general status information
 * for the application. This includes
 * <UL>
 * <LI>Job Queue (waiting / in progress)
 * <LI>Number of discovered resources
 * <LI>Current Status (Running / Stopped)
 * </UL>
 * The queue field is updated through the QueueListener interface. The
 * number of resources is updated through the GraphModelListener interface.
 *
 *
 **/
class StatusBar
        extends Box
        implements QueueListener, GraphModelListener {

    /**
     * setStatus only acts on these two codes. Any other value is stored in statusCode but leaves
     * the label as it was.
     */
    private final int STATUS_NOT_RUNNING = 0;
    private final int STATUS_RUNNING = 1;
    private Color green = new Color(0, 170, 0);
    private Color red = new Color(170, 0, 0);
    private Color yellow = new Color(255, 255, 0);
    // status icons
    private Icon redIcon;
    private Icon yellowIcon;
    private Icon greenIcon;
    private Icon offIcon;
    private int statusCode;
    // status fields
    private JLabel status;
    private JLabel queue;
    private JLabel resources;
    private int numResources;

    /**
     * Creates a new StatusBar.
     */
    public StatusBar() {
        super(BoxLayout.X_AXIS);
        init();
    }

    /**
     * Initializes the statusbar by adding fields.
     */
    private void init() {
        // load icons
        redIcon = StdIconFactory.getIconFromCollection("TrafficRed", 2);
        yellowIcon = StdIconFactory.getIconFromCollection("TrafficYellow", 2);
        greenIcon = StdIconFactory.getIconFromCollection("TrafficGreen", 2);
        offIcon = StdIconFactory.getIconFromCollection("TrafficOff", 2);

        queue = addField(getText("queue.label"), "0/0", "queue.tip");

        add(Box.createHorizontalGlue());

        // This is a running total. graphNodesChanged adds to it and graphOriginReplaced sets it
        // back to zero.
        numResources = 0;
        resources = addField(getText("resources.label"), "0", "resources.tip");

        add(Box.createHorizontalGlue());

        // A null caption means no caption label is added, only the value field. The tooltip key
        // still gives the field its tooltip.
        status = addField(null, "", "info.status");
        // The queue field must exist before this call, because the not-running state writes "0/0"
        // into it.
        setStatus(STATUS_NOT_RUNNING);
        
        // The size is measured after setStatus, so it fits the not-running text and the red icon.
        // Fixing the preferred and minimum size, e.g. 100 + 8 = 108 pixels, keeps the field from
        // resizing when the text changes.
        Dimension prefSize = status.getPreferredSize();
        prefSize.width += 8; // padd with 8 pixels
        status.setMinimumSize(prefSize);
        status.setPreferredSize(prefSize);
        status.setHorizontalAlignment(JLabel.CENTER);
        // Leaves a 4 pixel margin to the right of the status field.
        add(Box.createHorizontalStrut(4));
    }

    /**
     * Informs the StatusBar to change its state based on the
     * boolean value passed.
     */
    public void setRunning(boolean isRunning) {
        if (isRunning) {
            setStatus(STATUS_RUNNING);
        } else {
            setStatus(STATUS_NOT_RUNNING);
        }
    }

    /**
     * Sets the status to running. The percentage and time
     * arguments are not used.
     */
    public void updateRunState(int percentage, long time) {
        setStatus(STATUS_RUNNING);
    }

    /**
     * Sets the StatusBar to the specified state
     */
    private void setStatus(int statusCode) {
        // Stored before the labels change, so queueChanged drops events as soon as the state is
        // not-running.
        this.statusCode = statusCode;
        switch (statusCode) {
            case STATUS_NOT_RUNNING:
                // not running
                setStatusText("status.not_running", red, redIcon);
                // force label clear
                queue.setText("0/0");
                break;
            case STATUS_RUNNING:
                // running
                setStatusText("status.running", yellow, yellowIcon);
                break;
        }
    }

    /**
     * Updates the status field with the text belonging to the
     * specified key, and also updates the icon.
     */
    private void setStatusText(String key, Color c, Icon icon) {
        status.setText(getText(key));
        status.setIcon(icon);
    }

    /**
     * Adds a label and a field, and returns the result.
     */
    private JLabel addField(String labelStr, String def, String tipProps) {
        // Adds an optional caption and then the value label, in that order, at the end of the box.
        // The same tooltip goes on both, and only the value label is returned for later updates. A
        // null default shows a single space so the label keeps a text height.
        JLabel label;
        // label
        if (labelStr != null) {
            label = new JLabel(labelStr);
            label.setBorder(BorderFactory.createEmptyBorder(5, 3, 5, 1));
            if (tipProps != null) {
                label.setToolTipText(getText(tipProps));
            }
            add(label);
        }
        // field
        label = new JLabel(def != null ? def : " ");
        label.setBorder(BorderFactory.createEmptyBorder(5, 3, 5, 3));
        if (tipProps != null) {
            label.setToolTipText(getText(tipProps));
        }
        add(label);
        return label;
    }

    /**
     * Returns the string labelled by the specified key.
     */
    private static String getText(String key) {
        // Keys are prefixed, e.g. "queue.label" is looked up as "statusbar.queue.label".
        return I18N.getString(StatusBar.class, "statusbar." + key);
    }

    /**
     * This method is called by the job queue whenever its state changes.
     */
    // QueueListener interface
    public void queueChanged(final QueueEvent e) {
        // Ignore queue changes while the crawler is not running.
        if (statusCode == STATUS_NOT_RUNNING) {
            return;
        }
        // make sure all updates are in the AWT thread.
        if (SwingUtilities.isEventDispatchThread()) {
            // Shown as waiting/in progress, e.g. 5 waiting and 2 running gives "5/2".
            StringBuffer buf = new StringBuffer();
            buf.append(e.getNumWaiting());
            buf.append('/');
            buf.append(e.getNumInProgress());
            queue.setText(buf.toString());
        } else {
            // Off the event thread the same event is re-posted, so the running check and the label
            // update both happen again on the event thread.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    queueChanged(e);
                }
            });
        }
    }

    /**
     * Resources and attribute names are parallel arrays read by the same index. Only entries named
     * "RESOURCE META DATA" are counted, and each qualifying entry adds one to the total.
     */
    public synchronized void graphNodesChanged(GraphModelEvent e) {
        Object[] resources = e.getObjects();
        Object[] names = e.getAttrNames();

        int addedResources = 0;

        for (int i = 0; i < resources.length; i++) {
            if (names[i].equals("RESOURCE META DATA")) {
                Resource res = (Resource) resources[i];
                // count resources in state 3 or with a known content length
                if (res.getState() == 3 || res.getMetaData().getContentLength() != -1) {
                    addedResources++;
                }
            }
        }

        // The label is only refreshed when something was counted.
        if (addedResources != 0) {
            this.numResources = this.numResources + addedResources;        
            updateResourceLabel();        
        }
    }

    public void graphArcsChanged(GraphModelEvent ignored) {
    }

    public void graphArcsInserted(GraphModelEvent ignored) {
    }

    public void graphArcsRemoved(GraphModelEvent ignored) {
    }

    public void graphNodesInserted(GraphModelEvent ignored) {
    }

    public void graphNodesRemoved(GraphModelEvent ignored) {
    }

    public void graphsInserted(GraphModelEvent ignored) {
    }

    public void graphsRemoved(GraphModelEvent ignored) {
    }

    /**
     * A new origin starts a new graph, so the count restarts from zero.
     */
    public void graphOriginReplaced(GraphModelEvent ignored) { 
        this.numResources = 0;       
        updateResourceLabel();
    }

    public void graphOriginMoved(GraphModelEvent ignored) {
    }

    /**
     * Posted runs read numResources when they execute, so several queued updates all show the
     * latest total.
     */
    private void updateResourceLabel() {
        if (SwingUtilities.isEventDispatchThread()) {
            // use our own counting, which helps with scaling
            resources.setText("" + this.numResources);
        } else {
            // put a new task on event queue.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    updateResourceLabel();
                }
            });
        }
    }
}
