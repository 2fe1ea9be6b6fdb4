/*
 * Settings panel for the HTTP recording proxy and for the task sequence generator. The constructor
 * builds a ProxyConfig from the shared user properties, lays out two titled sub-panels, and then
 * fills their fields from that config and from extra generator keys in the same properties.
 * Nothing is stored while the user edits. Only applyValues copies the field contents back into the
 * ProxyConfig instance and the properties object. Two checkbox listeners enable or disable the
 * dependent fields as the boxes are ticked or cleared.
 */
package com.brinoro.tools.gui.recorder;

import com.brinoro.tools.gui.UserProperties;
import com.brinoro.tools.httpproxy.ProxyConfig;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.pureit.swing.layout.AlignLayout;
import se.pureit.swing.textfield.IntegerTextField;
import se.pureit.util.PureProperties;
import se.pureit.util.i18n.I18N;

public class ProxyPanel extends JPanel {
  /**
   * Generator settings live directly in the user properties rather than in ProxyConfig.
   * initProxyPanel reads them with defaults of 20, true, 3 and empty text when a key is absent,
   * and applyValues writes them back.
   */
  private static String MAX_NAME_KEY = "brinoro.recorder.maxnamelen";
  private static String AUTOGEN_KEY = "brinoro.recorder.autogen";
  private static String AUTOTIMEOUT_KEY = "brinoro.recorder.autotimeout";
  private static String IGNORECONTENT_KEY = "brinoro.recorder.ignorecontent";
  /**
   * Built from the same properties object that the generator keys use. applyValues mutates this
   * one instance, and getProxyConfig hands out that same instance, so callers see applied values
   * without re-reading.
   */
  private ProxyConfig proxyConfig;

  private JTextField hostTextField;
  private IntegerTextField portTextField;
  private IntegerTextField timeoutTextField;
  private JCheckBox debugCheckBox;
  private JCheckBox useProxyCheckBox;
  private JLabel proxyHostLabel;
  private JTextField proxyHostTextField;
  private JLabel proxyPortLabel;
  private IntegerTextField proxyPortTextField;
  private IntegerTextField taskLenTextField;
  private JCheckBox autoGenCheckBox;
  private JLabel autoGenTimeoutLabel;
  private IntegerTextField autoGenTimeoutTextField;
  private JTextField ignoreContentTypes;


  /**
   * initGUI must run before initProxyPanel, because the latter fills and enables fields that only
   * exist once the layout has created them.
   */
  public ProxyPanel() {
    UserProperties userProps = UserProperties.getUserProperties();
    proxyConfig = new ProxyConfig(userProps.getProperties());
    initGUI();
    initProxyPanel();
  }

  public ProxyConfig getProxyConfig() {
    return proxyConfig;
  }

  private void initGUI() {
    setLayout(new BorderLayout());
    JPanel panel = createProxyPanel();
    panel.setBorder(BorderFactory.createTitledBorder(getText("proxy.title")));
    // The proxy panel takes the NORTH slot and the generator panel takes CENTER, so extra vertical
    // space goes to the generator section.
    add(BorderLayout.NORTH, panel);
    panel = createTaskSeqGenPanel();
    panel.setBorder(BorderFactory.createTitledBorder(getText("gen.title")));
    add(BorderLayout.CENTER, panel);
  }

  private JPanel createProxyPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel alignedPanel = new JPanel(new AlignLayout());
    JLabel label = new JLabel(getText("proxy.host") + ": ", JLabel.RIGHT);
    label.setToolTipText(getText("proxy.host.tip"));
    hostTextField = new JTextField(8);
    hostTextField.setToolTipText(getText("proxy.host.tip"));
    alignedPanel.add(label);
    alignedPanel.add(hostTextField);

    label = new JLabel(getText("proxy.port") + ": ", JLabel.RIGHT);
    label.setToolTipText(getText("proxy.port.tip"));
    portTextField = new IntegerTextField(4);
    portTextField.setToolTipText(getText("proxy.port.tip"));
    alignedPanel.add(label);
    alignedPanel.add(portTextField);
    label = new JLabel(getText("proxy.timeout") + ": ", JLabel.RIGHT);
    label.setToolTipText(getText("proxy.timeout.tip"));
    timeoutTextField = new IntegerTextField(3);
    timeoutTextField.setToolTipText(getText("proxy.timeout.tip"));
    alignedPanel.add(label);
    alignedPanel.add(timeoutTextField);

    label = new JLabel(getText("proxy.showDebug") + ": ", JLabel.RIGHT);
    label.setToolTipText(getText("proxy.showDebug.tip"));
    debugCheckBox = new JCheckBox("");
    debugCheckBox.setToolTipText(getText("proxy.showDebug.tip"));
    alignedPanel.add(label);
    alignedPanel.add(debugCheckBox);
    label = new JLabel(getText("proxy.useProxy") + ": ", JLabel.RIGHT);
    label.setToolTipText(getText("proxy.useProxy.tip"));
    useProxyCheckBox = new JCheckBox("");
    useProxyCheckBox.setToolTipText(getText("proxy.useProxy.tip"));
    // Fires both for user clicks and for the setSelected call in initProxyPanel, keeping the proxy
    // host and port widgets enabled only while the box is ticked.
    useProxyCheckBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        ProxyPanel.this.toggleProxyUse(e);
      }
    });
    alignedPanel.add(label);
    alignedPanel.add(useProxyCheckBox);

    proxyHostLabel = new JLabel(getText("proxy.proxyHost") + ": ",
            JLabel.RIGHT);
    proxyHostLabel.setToolTipText(getText("proxy.proxyHost.tip"));
    proxyHostTextField = new JTextField(8);
    proxyHostTextField.setToolTipText(getText("proxy.proxyHost.tip"));
    alignedPanel.add(proxyHostLabel);
    alignedPanel.add(proxyHostTextField);
    proxyPortLabel = new JLabel(getText("proxy.proxyPort") + ": ",
            JLabel.RIGHT);
    proxyPortLabel.setToolTipText(getText("proxy.proxyPort.tip"));
    proxyPortTextField = new IntegerTextField(4);
    proxyPortTextField.setToolTipText(getText("proxy.proxyPort.tip"));
    alignedPanel.add(proxyPortLabel);
    alignedPanel.add(proxyPortTextField);

    // In the WEST slot the aligned panel keeps its preferred width, so the short text fields are
    // not stretched across the panel.
    panel.add(BorderLayout.WEST, alignedPanel);
    return panel;
  }

  private JPanel createTaskSeqGenPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel alignedPanel = new JPanel(new AlignLayout());
    // task name length
    JLabel label = new JLabel(getText("gen.tasknamelen") + ": ", JLabel.RIGHT);
    label.setToolTipText(getText("gen.tasknamelen.tip"));
    taskLenTextField = new IntegerTextField(2);
    taskLenTextField.setToolTipText(getText("gen.tasknamelen.tip"));
    alignedPanel.add(label);
    alignedPanel.add(taskLenTextField);
    label = new JLabel(getText("gen.autogenerate") + ": ", JLabel.RIGHT);
    label.setToolTipText(getText("gen.autogenerate.tip"));
    autoGenCheckBox = new JCheckBox("");
    autoGenCheckBox.setToolTipText(getText("gen.autogenerate.tip"));
    // Keeps the timeout widgets enabled only while auto-generation is ticked.
    autoGenCheckBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        ProxyPanel.this.toggleAutoGen(e);
      }
    });
    alignedPanel.add(label);
    alignedPanel.add(autoGenCheckBox);
    autoGenTimeoutLabel = new JLabel(getText("gen.timeout") + ": ", JLabel.RIGHT);
    autoGenTimeoutLabel.setToolTipText(getText("gen.timeout.tip"));
    autoGenTimeoutTextField = new IntegerTextField(2);
    autoGenTimeoutTextField.setToolTipText(getText("gen.timeout.tip"));
    alignedPanel.add(autoGenTimeoutLabel);
    alignedPanel.add(autoGenTimeoutTextField);
    label = new JLabel(getText("gen.ignorecontent") + ": ", JLabel.RIGHT);
    label.setToolTipText(getText("gen.ignorecontent.tip"));
    ignoreContentTypes = new JTextField(20);
    ignoreContentTypes.setToolTipText(getText("gen.ignorecontent.tip"));
    alignedPanel.add(label);
    alignedPanel.add(ignoreContentTypes);
    panel.add(BorderLayout.WEST, alignedPanel);
    return panel;
  }

  private void initProxyPanel() {
    hostTextField.setText(proxyConfig.getHost());
    portTextField.setText("" + proxyConfig.getPort());
    timeoutTextField.setText("" + proxyConfig.getRecvTimeOut());
    proxyHostTextField.setText(proxyConfig.getProxyHost());
    proxyPortTextField.setText("" + proxyConfig.getProxyPort());
    // An ItemListener fires only on an actual state change. If the config already matches the
    // unticked default, no event arrives, which is why setProxyEnable is also called explicitly
    // below.
    if (proxyConfig.getIsUsingProxy() != useProxyCheckBox.isSelected())
      useProxyCheckBox.setSelected(proxyConfig.getIsUsingProxy());
    if (proxyConfig.getDebug() != debugCheckBox.isSelected()) {
      debugCheckBox.setSelected(proxyConfig.getDebug());
    }
    // Sets the initial enabled state in every case, including when the checkbox did not change and
    // the listener stayed silent.
    setProxyEnable(proxyConfig.getIsUsingProxy());
    // now task sequence generator panel
    UserProperties userProps = UserProperties.getUserProperties();
    PureProperties props = userProps.getProperties();
    // The absent-key default is 20. For example, a fresh profile shows "20" here, and applyValues
    // later stores 20 under the key.
    taskLenTextField.setText("" + props.getIntProperty(MAX_NAME_KEY, 20));
    boolean autoGen = props.getBooleanProperty(AUTOGEN_KEY, true);
    if (autoGen != autoGenCheckBox.isSelected()) {
      autoGenCheckBox.setSelected(autoGen);
    }
    // Needed for the same reason as setProxyEnable: with autoGen false and the box already
    // unticked, no item event sets the enabled state.
    setAutoGenEnable(autoGen);
    autoGenTimeoutTextField.setText("" + props.getIntProperty(AUTOTIMEOUT_KEY,
            3));
    // An empty string is shown when no content types have been saved.
    ignoreContentTypes.setText(props.getProperty(IGNORECONTENT_KEY, ""));
  }

  private void setProxyEnable(boolean enable) {
    proxyHostLabel.setEnabled(enable);
    proxyHostTextField.setEnabled(enable);
    proxyPortLabel.setEnabled(enable);
    proxyPortTextField.setEnabled(enable);
  }

  private void setAutoGenEnable(boolean enable) {
    autoGenTimeoutLabel.setEnabled(enable);
    autoGenTimeoutTextField.setEnabled(enable);
  }

  /**
   * This getter and the three after it read the live widgets, not the stored properties. They
   * therefore return edits the user has not yet applied.
   */
  public int getMaxNameLength() {
    return taskLenTextField.getIntValue();
  }

  public boolean getAutoGenFlag() {
    return autoGenCheckBox.isSelected();
  }

  public int getAutoGenTimeout() {
    return autoGenTimeoutTextField.getIntValue();
  }

  public String getIgnoreContentTypes() {
    return ignoreContentTypes.getText();
  }

  /**
   * Copies every field into the ProxyConfig and the user properties object. Port and timeout
   * values come from getIntValue, so they are whatever the integer fields parse at the moment of
   * the call.
   */
  public void applyValues() {
    proxyConfig.setHost(hostTextField.getText());
    proxyConfig.setPort(portTextField.getIntValue());
    proxyConfig.setRecvTimeOut(timeoutTextField.getIntValue());
    proxyConfig.setProxyHost(proxyHostTextField.getText());
    proxyConfig.setProxyPort(proxyPortTextField.getIntValue());
    proxyConfig.setIsUsingProxy(useProxyCheckBox.isSelected());
    proxyConfig.setDebug(debugCheckBox.isSelected());
    // now task sequence generator properties
    UserProperties userProps = UserProperties.getUserProperties();
    PureProperties props = userProps.getProperties();
    props.putInt(MAX_NAME_KEY, taskLenTextField.getIntValue());
    props.putBoolean(AUTOGEN_KEY, autoGenCheckBox.isSelected());
    props.putInt(AUTOTIMEOUT_KEY, autoGenTimeoutTextField.getIntValue());
    props.put(IGNORECONTENT_KEY, ignoreContentTypes.getText());
  }

  private void toggleProxyUse(ItemEvent e) {
    // DESELECTED yields false, which disables the proxy host and port widgets.
    boolean useProxy = e.getStateChange() == ItemEvent.SELECTED;
    setProxyEnable(useProxy);
  }

  private void toggleAutoGen(ItemEvent e) {
    // Mirrors toggleProxyUse for the auto-generate timeout label and field.
    boolean auto = e.getStateChange() == ItemEvent.SELECTED;
    setAutoGenEnable(auto);
  }

  /**
   * Looks up localized text using keys resolved against ProxyPanel's class, such as "proxy.host"
   * or "gen.timeout.tip".
   */
  private String getText(String key) {
    return I18N.getString(ProxyPanel.class, key);
  }
}
