/*
 * Builds the crawler's settings form and hands out its current values through getters. The
 * constructor builds the widgets first and only then loads the defaults, because loading them
 * writes into fields that building creates. Ticking the proxy box goes through toggleProxyUse into
 * setProxyEnable, which enables or disables the proxy host and port rows and records the choice in
 * the useProxy flag. The combo box index is turned into a PlainWebConstraint on each getConstraint
 * call, and the depth is read from its integer field and narrowed to a short.
 */
package com.brinoro.tools.gui.crawler;

import com.ideit.web.PlainWebConstraint;
import com.ideit.web.WebConstraint;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.pureit.swing.layout.AlignLayout;
import se.pureit.swing.textfield.IntegerTextField;
import se.pureit.util.i18n.I18N;

public class SettingsPanel extends JPanel {

    private JTextField startingUrlTextField;
    private JComboBox constraintSelection;
    private IntegerTextField depthTextField;

    private JCheckBox useProxyCheckBox;
    private JLabel proxyHostLabel;
    private JTextField proxyHostTextField;
    private JLabel proxyPortLabel;
    private IntegerTextField proxyPortTextField;
    /**
     * Holds the enabled state that setProxyEnable last applied to the proxy rows, and is what
     * useProxy() returns, rather than a reading of the check box itself.
     */
    private boolean useProxy;

    public SettingsPanel() {
        // Must run before initSettingsPanel, which uses the widget fields that this call creates.
        initGUI();
        initSettingsPanel();
    }

    private void initGUI() {
        setLayout(new BorderLayout());
        JPanel panel = createSettingsPanel();
        panel.setBorder(BorderFactory.createTitledBorder(getText("settings.title")));
        add(panel, BorderLayout.NORTH);
    }

    private JPanel createSettingsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel alignedPanel = new JPanel(new AlignLayout());
        JLabel label;
        JPanel flowPanel;
        // Each row is added as a label followed by its field, so the adds must stay in pairs.
        label = new JLabel(getText("settings.startingUrl") + ": ", JLabel.RIGHT);
        label.setToolTipText(getText("settings.startingUrl.tip"));
        startingUrlTextField = new JTextField(32);
        startingUrlTextField.setToolTipText(getText("settings.startingUrl.tip"));
        alignedPanel.add(label);
        alignedPanel.add(startingUrlTextField);

        label = new JLabel(getText("settings.constraint") + ": ", JLabel.RIGHT);
        label.setToolTipText(getText("settings.constraint.tip"));
        // The order of these entries gives the indexes that getConstraint switches on (0 domain, 1
        // server, 2 none), so reordering them changes which constraint is built.
        String[] constraints = new String[]{
            getText("settings.constraint.domain"),
            getText("settings.constraint.server"),
            getText("settings.constraint.none")
        };
        constraintSelection = new JComboBox(constraints);
        constraintSelection.setToolTipText(getText("settings.constraint.tip"));
        // add combo box
        alignedPanel.add(label);
        // A left-aligned FlowLayout with no gaps keeps the combo box at its preferred size, flush
        // with the left edge of its cell.
        flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        flowPanel.add(constraintSelection);
        alignedPanel.add(flowPanel);

        label = new JLabel(getText("settings.depth") + ": ", JLabel.RIGHT);
        label.setToolTipText(getText("settings.depth.tip"));
        depthTextField = new IntegerTextField(8);
        depthTextField.setToolTipText(getText("settings.depth.tip"));
        alignedPanel.add(label);
        flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        flowPanel.add(depthTextField);
        alignedPanel.add(flowPanel);

        // proxy settings
        label = new JLabel(getText("settings.useProxy") + ": ", JLabel.RIGHT);
        label.setToolTipText(getText("settings.useProxy.tip"));
        useProxyCheckBox = new JCheckBox("");
        useProxyCheckBox.setToolTipText(getText("settings.useProxy.tip"));
        // Every selection change reaches setProxyEnable through this listener, whether the user or
        // setSelected causes it.
        useProxyCheckBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                toggleProxyUse(e);
            }
        });
        alignedPanel.add(label);
        alignedPanel.add(useProxyCheckBox);

        proxyHostLabel = new JLabel(getText("settings.proxyHost") + ": ", JLabel.RIGHT);
        proxyHostLabel.setToolTipText(getText("settings.proxyHost.tip"));
        proxyHostTextField = new JTextField(16);
        proxyHostTextField.setToolTipText(getText("settings.proxyHost.tip"));
        alignedPanel.add(proxyHostLabel);
        flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        flowPanel.add(proxyHostTextField);
        alignedPanel.add(flowPanel);

        proxyPortLabel = new JLabel(getText("settings.proxyPort") + ": ", JLabel.RIGHT);
        proxyPortLabel.setToolTipText(getText("settings.proxyPort.tip"));
        proxyPortTextField = new IntegerTextField(5);
        proxyPortTextField.setToolTipText(getText("settings.proxyPort.tip"));
        alignedPanel.add(proxyPortLabel);
        flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        flowPanel.add(proxyPortTextField);
        alignedPanel.add(flowPanel);

        panel.add(alignedPanel, BorderLayout.WEST);
        return panel;
    }

    private void initSettingsPanel() {
        startingUrlTextField.setText("");
        // Index 1 is the server entry, the same maxOrder that getConstraint's default case uses.
        constraintSelection.setSelectedIndex(1);
        depthTextField.setText("-1");

        proxyHostTextField.setText("");
        proxyPortTextField.setText("");

        // A new JCheckBox starts unselected, so setSelected(false) here fires no item event and
        // the listener does not run. The explicit setProxyEnable(false) below is what disables the
        // proxy rows and clears useProxy.
        useProxyCheckBox.setSelected(false);
        setProxyEnable(false);
    }

    private void setProxyEnable(boolean enable) {
        proxyHostLabel.setEnabled(enable);
        proxyHostTextField.setEnabled(enable);
        proxyPortLabel.setEnabled(enable);
        proxyPortTextField.setEnabled(enable);

        useProxy = enable;
    }

    public void applyValues() {
    }

    private void toggleProxyUse(ItemEvent e) {
        // This local hides the field of the same name, and the field changes only inside
        // setProxyEnable.
        boolean useProxy = (e.getStateChange() == ItemEvent.SELECTED);
        setProxyEnable(useProxy);
    }

    public String getStartUrl() {
        return startingUrlTextField.getText();
    }

    public WebConstraint getConstraint() {
        byte maxOrder = 0;
        switch (constraintSelection.getSelectedIndex()) {
            case 0:// domain
                maxOrder = 1;
                break;
            case 1:// server
                maxOrder = 2;
                break;
            case 2:// none
                maxOrder = 3;
                break;
            // An index outside 0 to 2, such as -1 when nothing is selected, falls back to 2, the
            // same as server.
            default:
                maxOrder = 2;
                break;
        } // switch
        // Only the http protocol is allowed, and each call builds a new constraint from the
        // current selection.
        return new PlainWebConstraint(maxOrder, new String[]{"http"});
    }

    public short getDepth() {
        int depth = depthTextField.getIntValue();
        // Values above Short.MAX_VALUE are clamped, so 40000 gives 32767 instead of wrapping to
        // -25536 in the cast.
        if (depth > Short.MAX_VALUE) {
            depth = Short.MAX_VALUE;
        }
        return (short) depth;
    }

    public boolean useProxy() {
        return useProxy;
    }

    public String getProxyHost() {
        return proxyHostTextField.getText();
    }

    public int getProxyPort() {
        return proxyPortTextField.getIntValue();
    }

    private String getText(String key) {
        // Keys are looked up through I18N relative to this class.
        return I18N.getString(SettingsPanel.class, key);
    }
}
