package com.brinoro.tools.gui.recorder;

import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskSequenceRootNode;
import com.brinoro.tools.gui.AboutPane;
import com.brinoro.tools.gui.PropertiesPanel;
import com.brinoro.tools.gui.ToolsFrame;
import com.brinoro.tools.gui.UserProperties;
import com.brinoro.tools.httpproxy.HTTPResponseHeader;
import com.brinoro.tools.httpproxy.HttpRequest;
import com.brinoro.tools.httpproxy.ProxyConfig;
import com.brinoro.tools.httpproxy.ProxyInterface;
import com.brinoro.tools.httpproxy.ProxyServer;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pureit.swing.html.HtmlUtil;
import se.pureit.swing.icons.StdIconFactory;
import se.pureit.swing.util.ActionCommand;
import se.pureit.swing.util.PureSwingUtil;
import se.pureit.swing.xmlactions.UIFactory;
import se.pureit.util.i18n.I18N;

/**
 * Main application frame.
 */
public class PureRecorder extends ToolsFrame implements ProxyInterface, ChangeListener {

    public static PureRecorder rootFrame;
    //The local Http Proxy
    ProxyServer proxyServer;
    boolean proxyDebug;
    TaskNodeUtil taskNodeUtil;
    private PropertiesPanel propsPanel;
    private StatusBar statusBar;
    private AboutPane aboutPanel;
    private JTabbedPane tabbedPane;
    private ProxyPanel proxyPanel;
    private ActionCommand consoleAction,
    propertiesAction,
    saveAction,
    exitAction,
    startProxyAction,
    stopProxyAction,
    helpAction,
    aboutAction;
    private int maxNameLen = 20;
    /*
     * Request id
     */
    private long requestNumber = 0;

    private boolean autoGenSequences = true;
    private int requestCounter = 0; //Counter for current requests, between client submit and server rceive
    private long lastReqTime = 0; //The last time (millis) a NEW client request was sent
    private long lastRespTime = 0; //The last time (millis) a client got its server response
    private int autoGenTimeout = 3000; //Milliseconds to wait from lastRxxxTime until auto-seq-gen
    private Vector ignoreContentTypes;

    /**
     * Create the Main frame
     */
    public PureRecorder(boolean isMain) {
        super(isMain, "PureRecorder");
        super.initializeFrame(getText("title"), "PureRecorder");
    }

    @Override
    protected void initTool() {
        rootFrame = this;
        JPanel mainPanel = (JPanel) getContentPane();
        mainPanel.setLayout(new BorderLayout());

        initActions();

        createActionManagerComponents();

        //Initialize Application views
        JComponent appPanel = initAppPanel();

        //Init status bar
        statusBar = new StatusBar();


        //Init scenario model
        initScenarioModel();

        //Add handler for closing the application
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                quit(true);
            }
        });

        enableControls();

        taskNodeUtil = new TaskNodeUtil(this, scenarioModel);

        //Add components to main panel
        mainPanel.add("Center", appPanel);
        mainPanel.add("South", statusBar);

        actionManager.setCurrentContext(proxyPanel);
    }

    @Override
    protected void initToolFinished() {
    }

    @Override
    protected void initFrameIcon() {
        ImageIcon icon = (ImageIcon)StdIconFactory.getIconFromCollection("HttpRecorder", 1);
        if (icon != null) {
            setIconImage(icon.getImage());
        }
    }

     public static PureRecorder getInstance() {
        return rootFrame;
    }


    private void initActions() {
        consoleAction = new ActionCommand(this, "debug-window-command") {

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void execute() {
                getConsole().setVisible(true);
            }
        };

        propertiesAction = new ActionCommand(this, "tool-properties-command") {

            @Override
            public void execute() {
                if (propsPanel == null) {
                    propsPanel = new PropertiesPanel(PureRecorder.this);
                }
                propsPanel.showInFrame();
            }
        };

        saveAction = new ActionCommand(this, "save-as-command") {

            @Override
            public void execute() {
                saveConfiguration();
            }
        };

        exitAction = new ActionCommand(this, "exit-command") {

            @Override
            public void execute() {
                quit(true);
            }
        };

        startProxyAction = new ActionCommand(this, "start-proxy-command") {

            @Override
            public void execute() {
                startProxyServer();
            }
        };

        stopProxyAction = new ActionCommand(this, "stop-proxy-command") {

            @Override
            public void execute() {
                stopProxyServer();
            }
        };

        helpAction = new ActionCommand(this, "help-users-guide-command") {

            @Override
            public void execute() {
                HtmlUtil.showURL(PureRecorder.this,
                                 "file:///" + System.getProperty("application.home")
                                 + "/" + System.getProperty("recorder.info.url"),
                                 UserProperties.getUserProperties().getBrowserExec());
            }
        };

        aboutAction = new ActionCommand(this, "help-about-command") {

            @Override
            public void execute() {
                if (aboutPanel == null) {
                    aboutPanel = new AboutPane(System.getProperty("application.title") + " "
                                               + PureRecorder.getText("title"));
                }
                aboutPanel.showAboutDialog(PureRecorder.this);
            }
        };


        actionManager.addStaticActionCommand(consoleAction);
        actionManager.addStaticActionCommand(propertiesAction);
        actionManager.addStaticActionCommand(saveAction);
        actionManager.addStaticActionCommand(exitAction);
        actionManager.addStaticActionCommand(startProxyAction);
        actionManager.addStaticActionCommand(stopProxyAction);
        actionManager.addStaticActionCommand(helpAction);
        actionManager.addStaticActionCommand(aboutAction);
    }

    private void createActionManagerComponents() {
        UIFactory factory = actionManager.getUIFactory();
        JMenuBar menubar = factory.createMenuBar("recorder-main-menu");
        if (menubar != null) {
            setJMenuBar(menubar);
        }

        JToolBar toolbar = (JToolBar) factory.createToolBar("recorder-main-toolbar");
        if (toolbar != null) {
            getContentPane().add(toolbar, BorderLayout.NORTH);
        }
    }

    private JPanel initAppPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        proxyPanel = new ProxyPanel();


        createScenarioTreeControl();
        toolScenarioTreeControl.setScenarioTreeRenderer(new RecorderScenarioTreeRenderer());

        tabbedPane = new JTabbedPane();
        tabbedPane.addChangeListener(this);

        tabbedPane.addTab(getText("proxy"), null, proxyPanel, getText("proxy.info"));
        tabbedPane.addTab(getText("taskspace"), null, toolScenarioTreeControl, getText("taskspace.info"));
        panel.add(tabbedPane, BorderLayout.CENTER);

        return panel;
    }

    public void quit(boolean saveProps) {
        if (isMain()) {
            if (UserProperties.getUserProperties() != null && saveProps) {
                UserProperties.getUserProperties().writeProps();
            }
        }
        stopProxyServer();
        exit();
    }

    /**
     * Exit the app.
     */
    private void exit() {
        setVisible(false);

        if (isMain()) {
            dispose();
            System.exit(0);
        }
    }

    public boolean isProxyServerRunning() {
        return proxyServer != null && proxyServer.isServerRunning();
    }

    public boolean startProxyServer() {
        proxyPanel.applyValues();

        if (isErrorInConfig()) {
            return false;
        }

        ProxyConfig cfg = proxyPanel.getProxyConfig();

        String host = cfg.getHost();
        int port = cfg.getPort();
        proxyDebug = cfg.getDebug();

        debug("starting server on " + host + " port: " + port);

        if (isProxyServerRunning()) {
            System.out.println("Proxy already running!");
            return false;
        }

        proxyServer = new ProxyServer(this);

        if (!proxyServer.startServer(host, port)) {
            System.out.println("Error: Failed to start server.");
            proxyServer = null;
        }

        toolScenarioTreeControl.addNewRootSequenceIfNeeded();
        maxNameLen = proxyPanel.getMaxNameLength();
        autoGenSequences = proxyPanel.getAutoGenFlag();
        autoGenTimeout = proxyPanel.getAutoGenTimeout() * 1000;
        ignoreContentTypes = new Vector();
        String ignoreContentTypesStr = proxyPanel.getIgnoreContentTypes();
        StringTokenizer st = new StringTokenizer(ignoreContentTypesStr, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (token.length() > 0) {
                ignoreContentTypes.addElement(token);
            }
        }

        PureSwingUtil.disableComponents(proxyPanel);
        enableControls();

        requestCounter = 0;
        requestNumber = 0;

        return true;
    }

    private boolean isErrorInConfig() {
        String parameterErrors = "";

        int nameLength = proxyPanel.getMaxNameLength();
        int genTimeout = proxyPanel.getAutoGenTimeout();

        if (nameLength <= 2) {
            parameterErrors += getText("gen.tasknamelen.error", new Integer(2)) + "\n";
        }

        if (genTimeout <= 0) {
            parameterErrors += getText("gen.timeout.error", new Integer(0)) + "\n";

        }

        if (!parameterErrors.equals("")) {
            String errorMsg = getText("gen.error.title") + "\n\n" + parameterErrors;
            JOptionPane.showMessageDialog(this, errorMsg,
                                          getText("gen.error.frame.title"),
                                          JOptionPane.ERROR_MESSAGE);
            return true;
        }



        return false;
    }

    /**
     * Stop proxy server
     */
    public boolean stopProxyServer() {
        PureSwingUtil.enableComponents(proxyPanel);

        if (!isProxyServerRunning()) {
            return false;
        }

        proxyServer.stopServer();
        proxyServer.serverExit();
        proxyServer = null;
        enableControls();
        toolScenarioTreeControl.doEnableControls();
        debug("Proxy stopped.");

        return true;
    }

    @Override
    public ProxyConfig getProxyConfig() {
        return proxyPanel.getProxyConfig();
    }

    // Calls from ProxyServer

    /**
     * Signalled when a request from the client is received
     * @param req
     */
    @Override
    public void gotClientRequest(final HttpRequest req) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                doGotClientRequest(req);
            }
        });

    }

    private void doGotClientRequest(HttpRequest req) {
        req.id = requestNumber++;

        long currentTime = System.currentTimeMillis();

        if (autoGenSequences == true) {
            if ((currentTime - lastReqTime > autoGenTimeout) &&
                (currentTime - lastRespTime > autoGenTimeout) &&
                requestCounter <= 0) {
                addNewSequenceIfNeeded();
                requestCounter = 0;
            }
        }

        if (!autoGenSequences) {
            AbstractInfoNode seqNode = (AbstractInfoNode) toolScenarioTreeControl.getCurrentTaskSequenceTreeNode();
            if (seqNode == null || seqNode instanceof TaskSequenceRootNode) {
                toolScenarioTreeControl.createNewRootSequenceNode();
            }
        }

        if (proxyDebug) {
            String reqBuffer = req.getInBuffer().toString();
            debug("Client request: " + req.id + "\n-------------------------\n" + reqBuffer.trim());

            String bodyEncoding = req.getContentType();
            if (bodyEncoding != null && bodyEncoding.startsWith("text")) {
                debug("Body:\n" + req.getPostedBody());
            }

            debug("\n-------------------------");
        }

        lastReqTime = System.currentTimeMillis();
        requestCounter++;
    }

    @Override
    public void gotServerResponse(final HttpRequest req, final HTTPResponseHeader res) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                doGotServerResponse(req, res);
            }
        });
    }

    private void doGotServerResponse(HttpRequest req, HTTPResponseHeader res) {
        boolean ignore = shouldIgnoreResponse(res);

        if (proxyDebug) {
            debug("Server Response: " + req.id + "\n-------------------------\n" + res + (ignore ? "Ignored!\n" : "") + "-------------------------");
        }

        if (!ignore) {
            AbstractInfoNode seqNode = (AbstractInfoNode) toolScenarioTreeControl.getCurrentTaskSequenceTreeNode();

            if (seqNode != null && !(seqNode instanceof TaskSequenceRootNode)) {
                if (seqNode.getChildCount() < 1) {
                    // Take task sequence name from the request URI for the first task
                    String path = taskNodeUtil.getSeqNameFromURI(req, maxNameLen);

                    if (path != null) {
                        seqNode.setName(path);
                        toolScenarioTreeControl.setSelection(seqNode);
                        toolScenarioTreeControl.showSelectedNodeProps();
                    }
                }
            }

            TaskNode ti = taskNodeUtil.createTaskNode(req, res, maxNameLen);
            toolScenarioTreeControl.addTaskNode(ti, seqNode);
        }


        lastRespTime = System.currentTimeMillis();
        requestCounter--;
    }

    @Override
    public void failedServerResponse(HttpRequest req) {
        requestCounter--;
    }

    @Override
    public void logError(final String msg) {
        requestCounter = 0;
        lastReqTime = 0;
        lastRespTime = 0;

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                doLogError(msg);
            }
        });
    }

    public void doLogError(String msg) {
        System.out.println("Error: " + msg);
    }

    @Override
    public void traceMessage(final String msg) {
        if (proxyDebug) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    System.out.println(msg);
                }
            });
        }
    }

    // end calls from ProxyServer

    private boolean shouldIgnoreResponse(HTTPResponseHeader res) {
        String type = res.getHeader("Content-Type");
        if (type == null) {
            return false;
        }

        Enumeration e = ignoreContentTypes.elements();
        while (e.hasMoreElements()) {
            String ignoreType = (String) e.nextElement();
            if (type.startsWith(ignoreType)) {
                return true;
            }
        }

        return false;
    }

    private void addNewSequenceIfNeeded() {
        AbstractInfoNode seqNode = (AbstractInfoNode) toolScenarioTreeControl.getCurrentTaskSequenceTreeNode();

        if (seqNode == null) {
            return;
        }

        switch (seqNode.getLevel()) {
            case 0:
                AbstractInfoNode sub = toolScenarioTreeControl.createNewRootSequenceNode();
                toolScenarioTreeControl.addTaskNode(taskNodeUtil.createTaskNode(null, null, maxNameLen), sub);
                toolScenarioTreeControl.createNewSequenceNode(sub);
                break;

            case 1:
                if (seqNode.getChildCount() <= 0) //Add dummy node if there are no children at this level (if there are, they represent the main task)
                {
                    toolScenarioTreeControl.addTaskNode(taskNodeUtil.createTaskNode(null, null, maxNameLen), seqNode);
                }
                toolScenarioTreeControl.createNewSequenceNode(seqNode);
                break;

            default:
                if (seqNode.getChildCount() > 0) {
                    toolScenarioTreeControl.createNewSequenceNode((AbstractInfoNode) seqNode.getParent());
                }
                break;
        }
    }

    private static String getText(String key) {
        return I18N.getString(PureRecorder.class, key);
    }

    private static String getText(String key, Object o) {
        return I18N.getString(PureRecorder.class, key, new Object[]{o});
    }

    private void enableControls() {
        boolean running = proxyServer != null && proxyServer.isServerRunning();
        saveAction.setEnabled(!running);
        startProxyAction.setEnabled(!running);
        stopProxyAction.setEnabled(running);

        statusBar.setRunning(running);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        JComponent comp = (JComponent) tabbedPane.getSelectedComponent();
        if (comp != null) {
            getActionManager().setCurrentContext(comp);
        }
    }

    /**
     * Write message to console if debugging is turned on
     * @param msg Message to write to console
     */
    private void debug(String msg) {
        if (proxyDebug) {
            System.out.println(msg);
        }
    }

    public static void main(String argv[]) {
        new PureRecorder(true);
    }
}
