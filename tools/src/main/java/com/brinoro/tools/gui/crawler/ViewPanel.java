package com.brinoro.tools.gui.crawler;

import com.ideit.web.WebHandler;
import com.ideit.web.WebTree;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pureit.util.i18n.I18N;

/**
 * This panel contains the two viewing panels:
 * <ul>
 * <li>Web Tree
 * <li>Errors
 * </ul>
 */
class ViewPanel extends JPanel {
    private WebHandler webHandler;
    private PureCrawler mainApp;

    // Components
    private JTabbedPane tabbedPane;
    private TreeViewPanel treeView;
    private ErrorResourcesPanel errorPanel;

    ViewPanel(WebHandler webHandler, PureCrawler mainApp) {
        this.webHandler=webHandler;
        this.mainApp=mainApp;

        init();

        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent e) {
                setCurrentTab();
            }

            public void ancestorMoved(AncestorEvent e) {
            }

            public void ancestorRemoved(AncestorEvent e) {
            }
        });
    }

    private void init() {
        setLayout(new BorderLayout());

        treeView=new TreeViewPanel(webHandler, mainApp);
        errorPanel=new ErrorResourcesPanel(webHandler, mainApp);

        tabbedPane=new JTabbedPane(SwingConstants.BOTTOM);
        tabbedPane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setCurrentTab();
                }
            });

        tabbedPane.addTab(getText("view.tree"), null, treeView, getText("view.tree.info"));
        tabbedPane.addTab(getText("view.error"), null, errorPanel, getText("view.error.info"));

        add(tabbedPane, BorderLayout.CENTER);
    }

    private void setCurrentTab() {
        JComponent comp=(JComponent)tabbedPane.getSelectedComponent();

        if(comp!=null) {
            mainApp.getActionManager().setCurrentContext(comp);
        }
    }

    public void jobStarted() {
        treeView.clear();
        errorPanel.jobStarted();
    }

    public void jobCompleted() {
        treeView.enableControls();
        errorPanel.update();
    }

    WebTree getTree() {
        return treeView.getTree();
    }

    private static String getText(String key) {
        return I18N.getString(ViewPanel.class, key);
    }
}
