/*
 * Builds a settings panel with a single "general" tab and moves values between its controls and
 * the shared UserProperties object. The tab holds an editable browser choice, a look-and-feel
 * selector and a console destination control. reset copies stored values into the controls and
 * apply copies the control values back, so edits have no effect until apply runs. showInFrame
 * wraps the panel in a frame with OK, Apply and Cancel buttons the first time it is called and
 * reuses that frame afterwards. OK applies the edits and hides the frame, while Cancel or closing
 * the window discards them through reset.
 */
package com.brinoro.tools.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import se.pureit.swing.console.Console;
import se.pureit.swing.console.ConsoleControlPanel;
import se.pureit.swing.layout.AlignLayout;
import se.pureit.swing.plaf.LFPanel;
import se.pureit.swing.plaf.UISwitchListener;
import se.pureit.util.i18n.I18N;

public class PropertiesPanel extends JPanel
{
    private JFrame propsFrame;
    private JComboBox browserExec;
    /**
     * The combo box is made editable, so the stored browser value can be any typed text and is not
     * limited to these four entries.
     */
    private static final String[] defBrowserChoices = {"System Default", "Internal", "sdtwebclient", "netscape"};
    private LFPanel lfPanel;
    private ConsoleControlPanel consolePanel;


    public PropertiesPanel(JFrame appFrame)
    {
        init(appFrame);
        // reset reads browserExec, lfPanel and consolePanel, which only exist after init, so the
        // two calls must stay in this order.
        reset();
    }



    private void init(JFrame appFrame)
    {
        setLayout(new BorderLayout());

        // Both sub-panels must be created before initGeneralPanel runs, because that method adds
        // them to its grid; created later, null would be added.
        lfPanel = new LFPanel(appFrame, false);
        consolePanel = new ConsoleControlPanel(Console.getConsole());


        Box box = Box.createVerticalBox();
        // The tabbed pane holds one tab; further tabs would go through addTab in
        // initToolPropsPanel.
        box.add(initToolPropsPanel(appFrame));

        add(box, BorderLayout.CENTER);
    }


    private JPanel initToolPropsPanel(JFrame appFrame)
    {
        JPanel panel = new JPanel(new BorderLayout());
        JTabbedPane tabbedPane = new JTabbedPane();
        addTab(tabbedPane, initGeneralPanel(), "general");

        panel.add(tabbedPane, BorderLayout.CENTER);

        return panel;
    }


    private void addTab(JTabbedPane tabbedPane, JPanel panel, String key)
    {
        panel.setBorder(BorderFactory.createEmptyBorder(6, 2, 6, 2));
        // The key selects two texts. For example, "general" gives a title from
        // "properties.general" and a tooltip from "properties.general.info".
        tabbedPane.addTab(getText(key), null, panel, getText(key+".info"));
    }



    private JPanel initGeneralPanel()
    {
        // Components are added alternately as a right-aligned label and the control it describes.
        JPanel pan = new JPanel(new AlignLayout(-1, 2, 4, 2));
        JLabel label = new JLabel(getText("browserExec")+":", SwingConstants.RIGHT);
        label.setToolTipText(getText("browserExec.info"));
        pan.add(label);

        // Kept in a field because apply and reset both read and write it after construction.
        browserExec = new JComboBox(defBrowserChoices);
        browserExec.setEditable(true);
        browserExec.setToolTipText(getText("browserExec.info"));
        pan.add(browserExec);

        pan.add(new JLabel(getText("lookFeel")+":", SwingConstants.RIGHT));
        pan.add(lfPanel);

        label = new JLabel(getText("consoleDest")+":", SwingConstants.RIGHT);
        label.setToolTipText(getText("consoleDest.info"));
        consolePanel.setToolTipText(getText("consoleDest.info"));
        pan.add(label);
        pan.add(consolePanel);


        return pan;
    }

    /**
     * When the user presses apply...
     */
    public void apply()
    {
        // Apply General settings
        UserProperties up = UserProperties.getUserProperties();

        // The cast relies on the item being a String, which holds for the built-in choices and for
        // text typed into the editor.
        up.setBrowserExec((String) browserExec.getSelectedItem());

        // lfPanel.apply runs before its value is read and stored in the user properties.
        lfPanel.apply();
        up.setLookAndFeel(lfPanel.getLookAndFeel());

        up.setConsoleDestination(consolePanel.getOutputDestination());
    }


    public void reset()
    {
        UserProperties up = UserProperties.getUserProperties();
        // Because the combo box is editable, a stored value that is not among the four choices is
        // still shown as the selection.
        browserExec.setSelectedItem(up.getBrowserExec());
        lfPanel.setLookAndFeel(up.getLookAndFeel());
        consolePanel.setOutputDestination(up.getConsoleDestination());
    }



    private static String getText(String key)
    {
        // Every key is prefixed, so getText("browserExec") looks up "properties.browserExec" for
        // this class.
        return I18N.getString(PropertiesPanel.class, "properties."+key);
    }



    public void showInFrame()
    {
        // The frame and its buttons are built once; later calls skip this block and reuse
        // propsFrame.
        if(propsFrame == null)
        {
            // If application.title is unset, the default "" makes the title start with " - ".
            propsFrame = new JFrame(System.getProperty("application.title", "")+" - "+I18N.getString(getClass(), "properties"));


            propsFrame.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    // Closing the window behaves like Cancel: unapplied edits are reverted before
                    // hiding.
                    reset();
                    propsFrame.setVisible(false);
                }
            });


            Container cont = propsFrame.getContentPane();
            // A UISwitchListener for the content pane is registered for UIManager property
            // changes, which include look-and-feel changes.
            UIManager.addPropertyChangeListener(new UISwitchListener((JComponent)cont));

            // The panel itself fills the centre of the frame, with the button row added to the
            // south below.
            cont.add(this, BorderLayout.CENTER);

            // Create bottom panel with buttons.
            JPanel flow = new JPanel(new FlowLayout());
            JButton okButt = new JButton(I18N.getString(getClass(), "ok"));
            okButt.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    apply();
                    propsFrame.setVisible(false);
                }
            });
            flow.add(okButt);
            JButton applyButt = new JButton(I18N.getString(getClass(), "apply"));
            applyButt.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    apply();
                }
            });
            flow.add(applyButt);
            JButton cancelButt = new JButton(I18N.getString(getClass(), "cancel"));
            cancelButt.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    reset();
                    propsFrame.setVisible(false);
                }
            });
            flow.add(cancelButt);

            cont.add(flow, BorderLayout.SOUTH);
        }
        // pack and reset run on every call, so a reopened frame shows the stored values and not
        // edits left from an earlier cancel.
        propsFrame.pack();

        reset();
        propsFrame.setVisible(true);
    }


}
