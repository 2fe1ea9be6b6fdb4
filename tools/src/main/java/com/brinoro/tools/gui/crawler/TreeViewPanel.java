package com.brinoro.tools.gui.crawler;

import com.ideit.swing.web.WebTreeCellRenderer;
import com.ideit.web.Resource;
import com.ideit.web.WebConstraint;
import com.ideit.web.WebException;
import com.ideit.web.WebHandler;
import com.ideit.web.WebTree;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.pureit.swing.treetable.TreeTableModel;
import se.pureit.swing.util.ActionCommand;
import se.pureit.swing.util.TreeTableModelAWTProxy;

/**
 * Panel holding a web tree view.
 */
class TreeViewPanel extends JPanel {
    private WebHandler webHandler;
    private PureCrawler mainApp;

    private WebTreeView treeView;
    private WebTree webTree;
    private WebTreeTableAdapter treeTable;

    private GenerateDialog generateDialog;

    // Actions
    private ActionCommand infoAction;
    private ActionCommand generateAction;

    TreeViewPanel(WebHandler webHandler, PureCrawler mainApp) {
        this.webHandler=webHandler;
        this.mainApp=mainApp;

        init();
    }

    private void init() {
        setLayout(new BorderLayout());

        initToolBar();

        generateDialog=new GenerateDialog(mainApp);

        setupTree();
    }

    private void setupTree() {
        if(treeView!=null) {
            remove(treeView);
            webHandler.deallocateWebTree(webTree);
            webTree=null;
            treeView=null;
            treeTable=null;
        }

        SettingsPanel settings=mainApp.getSettings();
        WebConstraint wc=settings.getConstraint();

        try {
            webTree=webHandler.allocateWebTree(webHandler.getOrigin(), wc, settings.getDepth());
        } catch(WebException we) {
            we.printStackTrace();
        }

        treeTable=new WebTreeTableAdapter(webTree);

        TreeTableModel proxyModel=new TreeTableModelAWTProxy(treeTable);
        treeView=new WebTreeView(proxyModel);
        final JTree tree=treeView.getTree();
        tree.setCellRenderer(new WebTreeCellRenderer());
        TreeSelectionModel selectModel=tree.getSelectionModel();
        selectModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        selectModel.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                if(tree.getSelectionCount()>0) {
                    showResource(false);
                    enableControls();
                }
            }
        });

        add(treeView, BorderLayout.CENTER);
        enableControls();
    }

    public void clear() {
        setupTree();
    }

    public void enableControls() {
        if(treeView.getTree().getSelectionCount()>0)
            infoAction.setEnabled(true);
        else
            infoAction.setEnabled(false);

        if(!mainApp.isCrawlerRunning() && webTree.getChildCount(webTree.getRoot())>0)
            generateAction.setEnabled(true);
        else
            generateAction.setEnabled(false);

    }

    // Actions
    private void initToolBar() {
        infoAction=new ActionCommand(this, "object-properties-command") {
                public void execute() {
                    showResource(true);
                }
            };

        generateAction=new ActionCommand(this, "generate-scenarios-command") {
                public void execute() {
                    generateDialog.showDialog(TreeViewPanel.this, treeView.getTree());
                }
            };

        mainApp.getActionManager().addActionCommand(infoAction);
        mainApp.getActionManager().addActionCommand(generateAction);
    }

    private void showResource(boolean showAlways) {
        if(treeView.getTree().getSelectionCount()>0) {
            TreePath selPath=treeView.getTree().getSelectionPath();

            if(selPath!=null) {

                Resource r=(Resource)selPath.getLastPathComponent();
                mainApp.showResourceInfo(r, showAlways);
            }
        }
    }

    WebTree getTree() {
        return webTree;
    }
}
