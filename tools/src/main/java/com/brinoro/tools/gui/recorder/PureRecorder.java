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
 * The BrinoRo Http Recorder tool.
 */
public class PureRecorder extends ToolsFrame implements ProxyInterface,
		ChangeListener {
	
	/**
	 * Set in initTool, so getInstance returns null before that and the most recent frame
	 * afterwards.
	 */
	static public PureRecorder rootFrame;
	
	/**
	 * The Proxy.
	 */
	ProxyServer proxyServer;
	
	/**
	 * If debug in the proxy is set.
	 */
	boolean proxyDebug;
	
	TaskNodeUtil taskNodeUtil;

	/** The properties panel window */
	private PropertiesPanel propsPanel;
	
	/** The status bar at the bottom of the window */
	private StatusBar statusBar;
	
	/** The help about panel window */
	private AboutPane aboutPanel;

	private JTabbedPane tabbedPane;
	/** The proxy panel */
	private ProxyPanel proxyPanel;

	/** Command to open the console */
	private ActionCommand consoleAction;

	/** Command to show the properties panel */
	private ActionCommand propertiesAction;

	/** Save the current scenario */
	private ActionCommand saveAction;

	/** Exit the tool */
	private ActionCommand exitAction;

	/** Start proxy server */
	private ActionCommand startProxyAction;

	/** Stop the proxy */
	private ActionCommand stopProxyAction;

	/** Help contents */
	private ActionCommand helpAction;

	/** Show the about dialog */
	private ActionCommand aboutAction;

	/** Max length of a generated task node name */
	private int maxNameLen = 20;
	private long requestNumber = 0;

	/** To auto generate sequences or not */
	private boolean autoGenSequences = true;
	
	/**
	 * Counter for current requests (aka concurrent threads) 
	 */
	private int requestCounter = 0;
	
	/**
	 * Time stamp of last request 
	 */
	private long lastReqTime = 0;
	
	private long lastRespTime = 0;
	
	
	/**
	 * The threshold used to determine if a new sequence is to be generated.<br>
	 * If a new request occurs after an idle time larger that autoGenTimeout
	 * a new sequence is to be created.
	 * 
	 * The value is in miliseconds. 
	 */
	private int autoGenTimeout = 3 * 1000;

	/** Content types in the HTTP protocol that we should ignore */  
	private Vector ignoreContentTypes;

	/**
	 * Creates a new PureRecorder object.
	 * 
	 * @param isMain
	 *            If this is the main window for the application. Used to
	 *            determine if we are to do an exit for the application on quit.
	 */
	public PureRecorder(boolean isMain) {

		super(isMain, "PureRecorder");
		super.initializeFrame(getText("title"), "PureRecorder");
	}

	protected void initTool() {
		rootFrame = this;
		JPanel mainPanel = (JPanel) getContentPane();
		mainPanel.setLayout(new BorderLayout());

		initActions();
		createActionManagerComponents();

		JComponent appPanel = initAppPanel();
		// Must be created before enableControls, which calls statusBar.setRunning. enableControls
		// also needs the actions from initActions.
		statusBar = new StatusBar();
		
		initScenarioModel();

		// Handle the close events ourselves
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit(true); // Save changed props
			}
		});

		enableControls();
		
		// Created after initScenarioModel so it receives the initialized scenarioModel.
		taskNodeUtil = new TaskNodeUtil(this, scenarioModel);
		

		mainPanel.add(BorderLayout.CENTER, appPanel);
		mainPanel.add(BorderLayout.SOUTH, statusBar);

		// The proxy tab is selected first, so its context starts as current. stateChanged switches
		// it as tabs change.
		actionManager.setCurrentContext(proxyPanel);
	}
	
	protected void initToolFinished() {
	}
	
    protected void initFrameIcon() {
		ImageIcon icon = (ImageIcon) StdIconFactory.getIconFromCollection(
				"HttpRecorder", 1);
		if (icon != null) {
			setIconImage(icon.getImage());
		}
    }

	static public PureRecorder getInstance() {
		return rootFrame;
	}
	
	/**
	 * Inits the actions of the application
	 */
	private void initActions() {
		consoleAction = new ActionCommand(this, "debug-window-command") {
			public boolean isEnabled() {
				return true;
			}

			public void execute() {
				getConsole().setVisible(true);
			}
		};

		propertiesAction = new ActionCommand(this, "tool-properties-command") {
			public void execute() {
				if (propsPanel == null)
					propsPanel = new PropertiesPanel(PureRecorder.this);
				propsPanel.showInFrame();
			}
		};

		saveAction = new ActionCommand(this, "save-as-command") {
			public void execute() {
				saveConfiguration();
			}
		};

		exitAction = new ActionCommand(this, "exit-command") {
			public void execute() {
				quit(true); // Save changed props
			}
		};
		
        startProxyAction = new ActionCommand(this, "start-proxy-command") {
			public void execute() {
				startProxyServer();
			}
		};

        stopProxyAction = new ActionCommand(this, "stop-proxy-command") {
			public void execute() {
				stopProxyServer();
			}
		};

		helpAction = new ActionCommand(this, "help-users-guide-command") {
			public void execute() {
				HtmlUtil.showURL(PureRecorder.this, "file:///"
						+ System.getProperty("application.home") + "/"
						+ System.getProperty("recorder.info.url"),
						UserProperties.getUserProperties().getBrowserExec());
			}
		};

		aboutAction = new ActionCommand(this, "help-about-command") {
			public void execute() {
				if (aboutPanel == null)
					aboutPanel = new AboutPane(System
							.getProperty("application.title")
							+ " "
							+ PureRecorder.getText("title"));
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

	/**
	 * Creates the components of the action manager
	 */
	private void createActionManagerComponents() {
		UIFactory factory = actionManager.getUIFactory();

		JMenuBar menubar = factory
				.createMenuBar("recorder-main-menu");
		if (menubar != null) {
			setJMenuBar(menubar);
		}

		JToolBar toolbar = (JToolBar) factory
				.createToolBar("recorder-main-toolbar");
		if (toolbar != null) {
			getContentPane().add(toolbar, BorderLayout.NORTH);
		}
	}

	/**
	 * Inits the panel for the application window.
	 * 
	 * @return The main panel of this window.
	 */
	private JPanel initAppPanel() {
		JPanel panel = new JPanel(new BorderLayout());

		proxyPanel = new ProxyPanel();
		// The tree control must exist before the renderer is set and before it is added as a tab.
		createScenarioTreeControl();
		toolScenarioTreeControl.setScenarioTreeRenderer(new RecorderScenarioTreeRenderer());

		tabbedPane = new JTabbedPane();
		tabbedPane.addChangeListener(this);
		tabbedPane.addTab(getText("proxy"), null, proxyPanel, getText("proxy.info"));
		tabbedPane.addTab(getText("taskspace"), null, toolScenarioTreeControl, getText("taskspace.info"));

		panel.add(tabbedPane, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Quit this window. If this is the main window then exit the application.
	 * 
	 * @param saveProps
	 *            If the properties should be written to disk before exiting.
	 */
	public void quit(boolean saveProps) {

		// Properties are only written from the main window and only when asked.
		if (isMain() && (UserProperties.getUserProperties() != null) && saveProps)
			UserProperties.getUserProperties().writeProps();

		// Safe to call when no server runs; it then just re-enables the panel.
		stopProxyServer();		

		exit();
	}

	/**
	 * Exit from this app.
	 */
	private void exit() {
		setVisible(false);

		// A non-main window is only hidden, not disposed.
		if (isMain()) {
			dispose();
			System.exit(0);
		}
	}

	/**
	 * Determine if we are running or not.
	 */
	public boolean isProxyServerRunning() {
		return proxyServer != null && proxyServer.isServerRunning();
	}

	/**
	 * Start the proxy.
	 */
	public boolean startProxyServer() {
		// Panel values are applied first so the validation and the config read the edited values.
		proxyPanel.applyValues();
		if (isErrorInConfig())
			return false; 
		
		ProxyConfig cfg = proxyPanel.getProxyConfig();
		String host = cfg.getHost();
		int port = cfg.getPort();
		proxyDebug = cfg.getDebug();
		debug("starting server on " + host + " port: " + port);

		// A second start leaves the running server in place and returns false.
		if (isProxyServerRunning()) {
			System.out.println("Proxy already running!");
			return false;
		}

		proxyServer = new ProxyServer(this);
		if (!proxyServer.startServer(host, port)) {
			System.out.println("Error: Failed to start server.");
			// Cleared on failure so isProxyServerRunning reports false.
			proxyServer = null;
			return false;
		}
		
		toolScenarioTreeControl.addNewRootSequenceIfNeeded();

		maxNameLen = proxyPanel.getMaxNameLength();
		autoGenSequences = proxyPanel.getAutoGenFlag();
		// The panel gives seconds, e.g. 5 becomes 5000 ms.
		autoGenTimeout = proxyPanel.getAutoGenTimeout() * 1000;
		
		ignoreContentTypes = new Vector();
		String ignoreContentTypesStr = proxyPanel.getIgnoreContentTypes();
		// Comma-separated, trimmed, and empty entries are dropped. For example, "image/, text/css
		// ," gives "image/" and "text/css". Entries are matched as prefixes in
		// shouldIgnoreResponse.
		StringTokenizer st = new StringTokenizer(ignoreContentTypesStr, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (token.length() > 0)
				ignoreContentTypes.addElement(token);
		}

		// Settings are locked while recording, so they match the values read above.
		// stopProxyServer unlocks them.
		PureSwingUtil.disableComponents(proxyPanel);
		enableControls();
		
		// Request ids restart at 0 for each start.
		requestCounter = 0;
		requestNumber = 0;
		
		return true;
	}

	private boolean isErrorInConfig() {
		String parameterErrors = "";
		int nameLength = proxyPanel.getMaxNameLength();
		int genTimeout = proxyPanel.getAutoGenTimeout();
		
		// The name length must be above 2 and the timeout above 0. All errors are shown together
		// in one dialog.
		if (nameLength <= 2) {
			parameterErrors += getText("gen.tasknamelen.error", new Integer(2)) + "\n";
		}
		
		if (genTimeout <= 0) {
			parameterErrors += getText("gen.timeout.error", new Integer(0)) + "\n";
		}
		
		if (!parameterErrors.equals("")) {
			String errorMsg = getText("gen.error.title") + "\n"
					+ "\n" + parameterErrors;
			JOptionPane.showMessageDialog(this, errorMsg, getText("gen.error.frame.title"), JOptionPane.ERROR_MESSAGE);
			return true;
		}
		
		return false;
	}

	/**
	 * Stop the proxy server.
	 */
	public boolean stopProxyServer() {
		// Re-enabled before the running check, so the panel is editable even if the server already
		// stopped.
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

	/**
	 * Get the config for the proxy.
	 */
	public ProxyConfig getProxyConfig() {
		return proxyPanel.getProxyConfig();
	}

	/**
	 * Called by the proxy when a client request has been received.
	 */
	public void gotClientRequest(final HttpRequest req) {
		// Proxy callbacks are moved to the event thread. The counters, timestamps and tree are
		// then changed on one thread, in posting order.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				doGotClientRequest(req);
			}
		});
	} 

	private void doGotClientRequest(HttpRequest req) {
		req.id = requestNumber++;		
		long currentTime = System.currentTimeMillis();
		// A new sequence starts only after an idle gap: both the last request and the last
		// response are older than the timeout and nothing is outstanding. With a 3000 ms timeout,
		// a request 4000 ms after the last traffic starts a new sequence. The counter is reset in
		// case it went below zero.
		if (autoGenSequences && (currentTime - lastReqTime) > autoGenTimeout && (currentTime - lastRespTime) > autoGenTimeout && requestCounter <= 0) {
			addNewSequenceIfNeeded();
			requestCounter = 0;
		}
		
		// With auto generation off, requests still need a non-root sequence to go into.
		if (!autoGenSequences) {
			AbstractInfoNode seqNode = toolScenarioTreeControl.getCurrentTaskSequenceTreeNode();
			if (seqNode == null || seqNode instanceof TaskSequenceRootNode) {
				toolScenarioTreeControl.createNewRootSequenceNode();
			}
		}
		
		if (proxyDebug) {
			String reqBuffer =req.getInBuffer().toString();
			debug("Client request: " + req.id + "\n-------------------------\n" + reqBuffer.trim());
			String bodyEncoding = req.getContentType();
			if (bodyEncoding != null && bodyEncoding.startsWith("text"))
				debug("Body:\n" + req.getPostedBody()); 
			debug("\n-------------------------");
		}

		// Taken after processing. Together with requestCounter it drives the idle check on the
		// next request.
		lastReqTime = System.currentTimeMillis();
		requestCounter++;
	}

	public void gotServerResponse(final HttpRequest req, final HTTPResponseHeader res) {
		SwingUtilities.invokeLater(new Runnable() {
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
			AbstractInfoNode seqNode = toolScenarioTreeControl.getCurrentTaskSequenceTreeNode();
			// A still-empty sequence is named from the URI of the first response recorded into it.
			if (seqNode != null && !(seqNode instanceof TaskSequenceRootNode) && seqNode.getChildCount() < 1) {
				String path = taskNodeUtil.getSeqNameFromURI(req, maxNameLen);
				if (path != null) {
					seqNode.setName(path);
					toolScenarioTreeControl.setSelection(seqNode);
					toolScenarioTreeControl.showSelectedNodeProps();
				}
			}
			// The node is added to the sequence captured above, which may be null or the root
			// node.
			TaskNode ti = taskNodeUtil.createTaskNode(req, res, maxNameLen);
			toolScenarioTreeControl.addTaskNode(ti, seqNode);
		}

		// Ignored responses still count as finished for the idle check.
		lastRespTime = System.currentTimeMillis();
		requestCounter--;
	}

	public void failedServerResponse(HttpRequest req) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A failure closes the request without moving lastRespTime.
				requestCounter--;
			}
		});
	}

	public void logError(final String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// After an error the idle state is cleared, so the next request passes the time
				// checks and can start a new sequence.
				requestCounter = 0;
				lastReqTime = 0;
				lastRespTime = 0;
				doLogError(msg);
			}
		});
	}

	public void doLogError(String msg) {
		System.out.println("Error: " + msg);
	}

	public void traceMessage(final String msg) {
		if (proxyDebug) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					System.out.println(msg);
				}
			});
		}
	}

	private boolean shouldIgnoreResponse(HTTPResponseHeader res) {
		// A response without a Content-Type is always recorded.
		String type = res.getHeader("Content-Type");
		if (type == null) return false; 
		
		Enumeration e = ignoreContentTypes.elements();
		while (e.hasMoreElements()) {
			String ignoreType = (String)e.nextElement();
			if (type.startsWith(ignoreType))
				return true;
		}
		
		return false;
	}
	

	/**
	 * Level 0 is the root: a new root sequence gets a placeholder task from createTaskNode(null,
	 * null, ...) and then a child sequence. Level 1: an empty sequence gets a placeholder before
	 * the next one is created. Deeper: a new sequence is created under the parent only when the
	 * current one has children, so an empty one is reused.
	 */
	private void addNewSequenceIfNeeded() {
		AbstractInfoNode seqNode = toolScenarioTreeControl.getCurrentTaskSequenceTreeNode();
		if (seqNode == null)
			return;
		
		switch (seqNode.getLevel()) {
			// Selected is a root node => add new sub sequence
			case 0:
				AbstractInfoNode sub = toolScenarioTreeControl.createNewRootSequenceNode();
				toolScenarioTreeControl.addTaskNode(taskNodeUtil.createTaskNode(null, null, maxNameLen), sub);
				toolScenarioTreeControl.createNewSequenceNode(sub);
				break;
			// Selected is an ordinary seq
			case 1:
				if (seqNode.getChildCount() <= 0) {
					toolScenarioTreeControl.addTaskNode(taskNodeUtil.createTaskNode(null, null, maxNameLen), seqNode);
				}
				toolScenarioTreeControl.createNewSequenceNode(seqNode);
				break;
			// Selected is a node
			default:
				if (seqNode.getChildCount() > 0) {
					toolScenarioTreeControl.createNewSequenceNode((AbstractInfoNode)seqNode.getParent());
				}
				break;
		}
	}
	
	
	/**
	 * Localize a string
	 */
	private static String getText(String key) {
		return I18N.getString(PureRecorder.class, key);
	}
	
	/**
	 * Localize a string
	 */
	private static String getText(String key, Object o) {
		return I18N.getString(PureRecorder.class, key, new Object[]{o});
	}
	
	/**
	 * Enable/disable the controls of this tool depending on state of scenario
	 * and server status
	 */
	private void enableControls() {
		// Derived from the server itself, so the buttons and status bar follow its actual state.
		boolean running = (proxyServer != null)  && proxyServer.isServerRunning();
		
		saveAction.setEnabled(!running);
		startProxyAction.setEnabled(!running);
		stopProxyAction.setEnabled(running);
		statusBar.setRunning(running);
	}
	public void stateChanged(ChangeEvent e) {
		JComponent comp = (JComponent) tabbedPane.getSelectedComponent();
		if (comp != null) {
			getActionManager().setCurrentContext(comp);
		}
	}

	private void debug(String msg) {
		if (proxyDebug) {
			System.out.println(msg);
		}
	}
	
	public static void main(String[] argv) {
		new PureRecorder(true);
	}
}
