/*
 * Shows the details of one crawled Resource: its id, content length, HTTP response, counts of
 * incoming and followed outgoing links, cacheability, and a table of the resources it inlines.
 * showResource fills the labels from the resource's metadata and arcs, then shows the panel in a
 * dialog that is built on the first call and reused afterwards, so the first caller fixes the
 * parent frame. Ok only hides the dialog, and isDialogVisible lets callers refresh it only while
 * it is open.
 */
package com.brinoro.tools.gui.crawler;

import com.ideit.web.Reference;
import com.ideit.web.Resource;
import com.ideit.web.ResourceHttpMetaData;
import com.ideit.web.ResourceMetaData;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import se.pureit.swing.plaf.UISwitchListener;
import se.pureit.swing.util.PureSwingUtil;
import se.pureit.util.i18n.I18N;

public class ResourceInfoPanel extends JPanel {
    /**
     * Static fields initialize in text order, so NA is already set when the static block copies it
     * into the table.
     */
    private static final String NA = getText("notAvailable");
    /**
     * Display strings indexed by the cacheable byte from the HTTP metadata; the four constants
     * below are those indices.
     */
    private static final String CACHING_STATUS[] = new String[4];
    private static final int UNKNOWN = 0;
    private static final int NO = 1;
    private static final int PRIVATE = 2;
    private static final int YES = 3;

    static {
        CACHING_STATUS[UNKNOWN] = NA;
        CACHING_STATUS[NO] = getText("resource.cacheNo");
        CACHING_STATUS[PRIVATE] = getText("resource.cachePrivate");
        CACHING_STATUS[YES] = getText("resource.cacheYes");
    }

    private JLabel urlVal;
    private JLabel lengthVal;
    private JLabel responseVal;
    private JLabel cacheVal;
    private JLabel childrenVal;
    private JLabel incomingVal;
    /**
     * Table of the resources the shown resource inlines, refilled on each showResource call.
     */
    private ResourcePanel inlinePanel;
    /**
     * Built on the first showResource call and then reused; this panel is placed in it as its
     * content.
     */
    private JDialog dialog;

    public ResourceInfoPanel() {
        // Two rows in one column: the data grid spans the full width with no extra height, while
        // the inlined table below gets weighty 1 and takes any extra vertical space when the
        // dialog grows.
        setBorder(BorderFactory.createTitledBorder(getText("resource.border")));
        setLayout(new GridBagLayout());
        JPanel p1 = createDataPanel();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        add(p1, gbc);
        p1 = new JPanel(new BorderLayout());
        p1.setBorder(BorderFactory.createTitledBorder(getText("resource.inlined")));
        inlinePanel = new ResourcePanel();
        p1.add(inlinePanel, BorderLayout.CENTER);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        add(p1, gbc);
	UIManager.addPropertyChangeListener(new UISwitchListener(this));
    }

    /**
     * Lays out four rows of right-aligned captions and left-aligned values: URL across three
     * columns, then length and response, incoming and children, and finally cacheable. The two
     * constraint objects are changed and reused after each add, which works because GridBagLayout
     * keeps its own copy of the constraints passed to add.
     */
    private JPanel createDataPanel() {
        JPanel p1 = new JPanel();
        p1.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 0, 2, 4);
        gbc.anchor = GridBagConstraints.EAST;
        JLabel label = new JLabel(getText("resource.url") +": ", SwingConstants.RIGHT);
        p1.add(label, gbc);
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridwidth = 3;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.insets = new Insets(2, 0, 2, 0);
        gbc2.anchor = GridBagConstraints.WEST;
        gbc2.weightx = 1;
        urlVal = new JLabel("", SwingConstants.LEFT);
        p1.add(urlVal, gbc2);
        gbc.gridy = 1;
        label = new JLabel(getText("resource.length")+": ",  SwingConstants.RIGHT);
        p1.add(label, gbc);
        gbc2.gridx = 1;
        gbc2.gridy = 1;
        gbc2.gridwidth = 1;
        // Value columns 1 and 3 get weights 0.2 and 1, so most extra width goes to the right-hand
        // values.
        gbc2.weightx = 0.2;
        lengthVal = new JLabel("", SwingConstants.LEFT);
        p1.add(lengthVal, gbc2);
        gbc.gridx = 2;
        label = new JLabel(getText("resource.response")+": ", SwingConstants.RIGHT);
        p1.add(label, gbc);
        gbc2.gridx = 3;
        gbc2.gridy = 1;
        gbc2.weightx = 1;
        responseVal = new JLabel("", SwingConstants.LEFT);
        p1.add(responseVal, gbc2);
        gbc.gridx = 0;
        gbc.gridy = 2;
        label = new JLabel(getText("resource.incoming")+": ", SwingConstants.RIGHT);
        p1.add(label, gbc);
        gbc2.gridx = 1;
        gbc2.gridy = 2;
        gbc2.weightx = 0.2;
        incomingVal = new JLabel("", SwingConstants.LEFT);
        p1.add(incomingVal, gbc2);
        gbc.gridx = 2;
        gbc.gridy = 2;
        label = new JLabel(getText("resource.children")+": ", SwingConstants.RIGHT);
        p1.add(label, gbc);
        gbc2.gridx = 3;
        gbc2.gridy = 2;
        childrenVal = new JLabel("", SwingConstants.LEFT);
        p1.add(childrenVal, gbc2);
        gbc.gridx = 0;
        gbc.gridy = 3;
        label = new JLabel(getText("resource.cacheable")+": ", SwingConstants.RIGHT);
        p1.add(label, gbc);
        gbc2.gridx = 1;
        gbc2.gridy = 3;
        // The cacheable value starts as the not-available text, while the other values start
        // empty.
        cacheVal = new JLabel(NA, SwingConstants.LEFT);
        p1.add(cacheVal, gbc2);
        return p1;
    }

    public void showResource(Component parentComponent, Resource r) {
        // Both metadata objects are read without null checks, so the resource must have them.
        urlVal.setText(r.getId());
        ResourceMetaData meta = r.getMetaData();
        ResourceHttpMetaData hmeta = r.getHttpMetaData();
        int length = meta.getContentLength();
        // A content length of -1 shows as not available; others are formatted, e.g. 12345 becomes
        // "12,345" in an English locale.
        if (length != -1) 
            lengthVal.setText(formatNumber(length));
        else
            lengthVal.setText(NA);
        int response = hmeta.getHttpResponseCode();
        // A response code of -1 shows as not available.
        if (response != -1)
            responseVal.setText(ErrorResourcesPanel.getResonseStatusString(response));
        else
            responseVal.setText(NA);
        int numIncoming = r.getInArcIndices().length;
        incomingVal.setText(""+numIncoming);
        // One pass over the outgoing arcs: link arcs only raise the children count, inlined arcs
        // add their target node to the table list, and arcs of any other type are skipped.
        int[] outIndices = r.getOutArcIndices();
        ArrayList inlined = new ArrayList();
        int numOutgoing = 0;
        for (int i=0; i<outIndices.length; i++) {
            Reference ref = (Reference) r.getArc(outIndices[i]);
            // types 0 and 1 are followed links, type 3 is an inlined resource
            if (ref.getType() == 0 ||
                ref.getType() == 1)
                numOutgoing++;
            else if (ref.getType() == 3)
                inlined.add(r.getNode(outIndices[i]));
        }
        childrenVal.setText(""+numOutgoing);
        byte cache = hmeta.getCacheable();
        // The byte indexes CACHING_STATUS directly, so it must be 0 to 3; e.g. 2 shows the private
        // text.
        if (cache != UNKNOWN)
            cacheVal.setText(CACHING_STATUS[cache]);
        else
            cacheVal.setText(NA);
        // The inlined table is refreshed before the dialog is shown.
        inlinePanel.setResources(inlined);
        showInDialog(parentComponent);
    }

    public boolean isDialogVisible() {
        return dialog != null && dialog.isVisible();    
    }

    /**
     * The parent component only matters on the first call, when the dialog is built.
     */
    private void showInDialog(Component parentComponent) {
        if (dialog == null) createDialog(parentComponent);
        dialog.setVisible(true);
    }

    /**
     * Builds the dialog with this panel in the center and an Ok button that only hides it, then
     * sizes it to fit and centers it over the parent's frame, once.
     */
    private JDialog createDialog(Component parentComponent) {
        String title = "Resource Information";
        Frame parentFrame = PureSwingUtil.getFrame(parentComponent);
        dialog = new JDialog(parentFrame, title);
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(this, BorderLayout.CENTER);
        JPanel btnPanel = new JPanel(new FlowLayout());
        JButton ok = new JButton("Ok");
        ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            });
        btnPanel.add(ok);
        contentPane.add(btnPanel, BorderLayout.SOUTH);
        dialog.pack();
        PureSwingUtil.centerWindowOnWindow(dialog, parentFrame);
        return dialog;
    }

    private String formatNumber(int n) {
        // Formats with the default locale, including its digit grouping.
        NumberFormat nf = NumberFormat.getInstance();
        return nf.format(n);
    }

    private static String getText(String key) {
        return I18N.getString(ResourceInfoPanel.class, key);
    }

    /**
     * Wraps a ResourceTable in a scroll pane with a preferred size of 500 by 140 pixels.
     */
    class ResourcePanel extends JPanel {

        ResourceTable table;

        ResourcePanel() {
            super(new BorderLayout());
            table = new ResourceTable();
            JScrollPane scrollpane = new JScrollPane(table);
            scrollpane.setPreferredSize(new Dimension(500, 140));
            add(scrollpane, BorderLayout.CENTER);
        }

        void setResources(ArrayList l) {
            table.setResources(l);
        }
    }

}
