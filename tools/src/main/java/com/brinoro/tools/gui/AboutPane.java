package com.brinoro.tools.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import se.pureit.swing.html.HtmlLinkLabel;
import se.pureit.swing.html.HtmlUtil;
import se.pureit.swing.icons.IconFactory;
import se.pureit.swing.layout.AlignLayout;
import se.pureit.swing.layout.VerticalLayout;
import se.pureit.util.i18n.I18N;

/**
 * A custom About dialog box, which looks a bit cooler than the standard JOptionPane about
 * box.
 */
public class AboutPane extends JPanel {
    /**
     * Read once when the class loads, so later changes to these system properties are not shown;
     * the defaults apply when a property is unset.
     */
    private static String version = System.getProperty("application.version", "1.0");
    private static String copyright = System.getProperty("application.author.copyright", "(c) Example Vendor Ltd");
    private static String url = System.getProperty("application.author.url", "http://www.vendor.example");

    private static String[] creditKeys = {"about.alloy", "about.sun", "about.apache", "about.jdom", "about.jgoodies"};
    /**
     * Built during class initialisation, so the label texts are looked up once, in the locale in
     * effect when the class first loads.
     */
    private static String[][] osProps = new String[][]{
            new String[]{getText("about.JavaVM"), System.getProperty("java.vm.name")},
            new String[]{getText("about.JavaVersion"), System.getProperty("java.version")},
            new String[]{getText("about.JavaVendor"), System.getProperty("java.vm.vendor")},
            new String[]{getText("about.OSName"), System.getProperty("os.name")},
            new String[]{getText("about.OSArch"), System.getProperty("os.arch")},
            new String[]{getText("about.OSVersion"), System.getProperty("os.version")}
    };

    /**
     * Stays null unless "application.about.icon" is set, in which case createProductInfo leaves
     * out the icon row.
     */
    private static Icon icon;
    static {
        // Use an application supplied icon if one is given.
        String appIconName = System.getProperty("application.about.icon");
        if (appIconName != null)
            icon = IconFactory.getInstance().getIcon(appIconName);
    }

    private String title;

    /**
     * One listener is shared by every link label; the action command of the event is the URL to
     * open.
     */
    private static ActionListener urlAction = new ActionListener() {

        /**
         * Triggers opening a URL in a browser.
         * @param e The action event containing the URL to open.
         */
        public void actionPerformed(ActionEvent e) {
            // Action triggered from an open url event (hyperlink in about box)
            HtmlUtil.showURL(null, e.getActionCommand(),
                    UserProperties.getUserProperties().getBrowserExec());
        }
    };

    /**
     * AboutPane constructor
     * @param title The application's title, for now the Frame title.
     */
    public AboutPane(String title) {
        // The version is appended here, so both the heading label and the dialog title carry it.
        this.title = title + " " + version;
        init();
    }

    /**
     * Display the dialog.
     * @param parentComponent The parent component for the dialog.
     */
    public void showAboutDialog(Component parentComponent) {
        // The panel becomes the message of an information-style option pane, which supplies the
        // standard icon and OK button.
        JOptionPane jop = new JOptionPane(this, JOptionPane.INFORMATION_MESSAGE);
        JDialog jd = jop.createDialog(parentComponent, title);
        jd.setResizable(true);
        // The dialog from createDialog is modal, so this call blocks until the user closes it.
        jd.setVisible(true);
    }

    /**
     * Private initializer for layouting.
     */
    private void init() {
        setBackground(Color.white);
        setLayout(new BorderLayout());
        JPanel pan = new JPanel(new VerticalLayout(10, 3));
        pan.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(8,8,8,8)));
        pan.add(createProductInfo());
        pan.add(createOsPropsPanel());
        pan.add(createCredits());
        add(pan, BorderLayout.CENTER);        
    }

    /**
     * Create the product information section of the about panel.
     * @return A container with the product information components, e.g. name, version etc.
     */
    private Container createProductInfo() {
        // Derived from the panel's current font, e.g. a 12 pt font gives an 18 pt bold heading.
        Font largeFont = new Font(getFont().getFamily(), Font.BOLD, getFont().getSize() + 6);
        Box box = Box.createVerticalBox();

        JLabel label = new JLabel(title);
        label.setFont(largeFont);
        box.add(label);
        if (copyright != null) {
            label = new JLabel(copyright);
            box.add(label);
            box.add(Box.createVerticalStrut(10));
        }
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            box.add(iconLabel);
            box.add(Box.createVerticalStrut(10));
        }
        if (url != null) {
        	// The link uses the same shared listener as the credit links, so clicking it opens the
        	// URL in the configured browser.
        	JComponent urlLabel = createHtmlLabel(url);
            box.add(Box.createVerticalStrut(10));
            box.add(urlLabel);               
            box.add(Box.createVerticalStrut(10));        			
        }
        return box;
    }

    /**
     * Create the credits section of the about panel.
     * @return A container with components for the credits, such as library providers and web links.
     */
    private JComponent createCredits() {
        // Two points smaller than the panel font, e.g. 12 pt becomes 10 pt.
        Font smallFont = new Font(getFont().getFamily(), Font.PLAIN, getFont().getSize() - 2);

        JPanel pan = new JPanel(new VerticalLayout(2, 3));
        // Each credit key needs a matching key + ".url" entry in the bundle; credits appear in
        // creditKeys order.
        for (String key : creditKeys) {
            String credit = getText(key);
            JLabel creditLabel = new JLabel(credit);
            creditLabel.setFont(smallFont);
            pan.add(creditLabel);
            String creditUrl = getText(key + ".url");
            JComponent creditUrlComp = createHtmlLabel(creditUrl);
            creditUrlComp.setFont(smallFont);
            pan.add(creditUrlComp);
            pan.add(Box.createVerticalStrut(2));
        }
        return pan;
    }

    /**
     * Create the operating system properties properties section of the about panel.
     * @return A container with components showing the details of the operating system.
     */
    private static JPanel createOsPropsPanel() {
        JPanel align = new JPanel(new AlignLayout(-1, 2, 2, 2));
        
        for (String[] osProp : osProps) {
            String key = osProp[0];
            String value = osProp[1];
            // Labels are added in pairs, name first and value second, so each property fills one
            // row.
            align.add(new JLabel(key));
            align.add(new JLabel(value));
        }

        return align;
    }

    /**
     * Utility static method for retrieving a string given a key from a basic resource bundle.
     * @param key The key for the string to be retrieved.
     * @return The localized string.
     */
    private static String getText(String key) {
        return I18N.getString(AboutPane.class, key);
    }

    /**
     * Utility method for creating a link label for a URL.
     * @param url The URL shown by the label.
     * @return The link label, which opens the URL in a browser when selected.
     */
    private static JComponent createHtmlLabel(String url) {
    	HtmlLinkLabel tb = new HtmlLinkLabel(url);
        // Add listener for displaying selected site
        tb.addActionListener(urlAction);
    	return tb;
    }
}
