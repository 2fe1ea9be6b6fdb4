/*
 * Builds the crawler tool window: a tabbed frame with settings, statistics, view and task tabs
 * over one shared WebHandler, plus menu and toolbar actions that start and stop a crawl. Starting
 * reads the start URL, proxy, constraint and depth from the settings panel, installs a URLCrawlJob
 * and keeps its JobController; a non-null controller is what isCrawlerRunning reports as running.
 * Completion or abort arrives as a JobListener callback, is moved onto the Swing event thread,
 * clears the controller and refreshes the controls, and one second later tells the statistics and
 * view panels the job is done. enableControls keeps the start, stop and save actions in step with
 * that running state.
 */
package com.brinoro.tools.gui.crawler;

import com.ideit.job.JobController;
import com.ideit.job.JobEvent;
import com.ideit.job.JobListener;
import com.ideit.web.Resource;
import com.ideit.web.URLCrawlConfig;
import com.ideit.web.URLCrawlJob;
import com.ideit.web.WebConstraint;
import com.ideit.web.WebException;
import com.ideit.web.WebHandler;
import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.tools.gui.AboutPane;
import com.brinoro.tools.gui.PropertiesPanel;
import com.brinoro.tools.gui.ToolsFrame;
import com.brinoro.tools.gui.UserProperties;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pureit.swing.html.HtmlUtil;
import se.pureit.swing.icons.StdIconFactory;
import se.pureit.swing.util.ActionCommand;
import se.pureit.swing.xmlactions.UIFactory;
import se.pureit.util.i18n.I18N;

public class PureCrawler extends ToolsFrame implements ChangeListener,
                                               JobListener {

    /**
     * Set to this frame in initTool; getInstance returns it, so it is null until a frame has been
     * initialized.
     */
    public static PureCrawler rootFrame;
    boolean crawlerDebug = false;

    /**
     * Shared by the view and statistics panels and by every crawl; it must exist before
     * initAppPanel runs because both panels take it in their constructors.
     */
    private WebHandler webHandler = null;

    /**
     * Set by startCrawler when a job is installed and cleared by stopCrawler and jobWasCompleted.
     */
    private JobController jobControl;
    private PropertiesPanel propsPanel;
    private AboutPane aboutPanel;
    private StatusBar statusBar;
    private JTabbedPane tabbedPane;
    private SettingsPanel settingsPanel;
    private ViewPanel viewPanel;
    private StatisticsPanel statsPanel;
    private ResourceInfoPanel infoPanel;

    private ActionCommand consoleAction;
    private ActionCommand propertiesAction;
    private ActionCommand saveAction;
    private ActionCommand exitAction;
    private ActionCommand helpAction;
    private ActionCommand aboutAction;
    private ActionCommand startCrawlerAction;
    private ActionCommand stopCrawlerAction;

    public PureCrawler(boolean isMain) {
        super(isMain, "PureCrawler");

        super.initializeFrame(getText("title"), "PureCrawler");
    }

    protected void initTool() {
        rootFrame = this;

        JPanel mainPanel = (JPanel)getContentPane();
        mainPanel.setLayout(new BorderLayout());
        // Actions are created and registered before the menu bar and toolbar are built from the
        // action manager, and before enableControls reads them.
        initActions();
        createActionManagerComponents();
        webHandler = new WebHandler(6);
        webHandler.start();
        // Registering this frame as job listener is what routes job events to the JobListener
        // methods below.
        webHandler.addJobListener(this);
        JComponent appPanel = initAppPanel();
        // Created after the app panel but before enableControls, which calls setRunning on it; it
        // listens to the web graph here and to each job's queue while a crawl runs.
        statusBar = new StatusBar();
        webHandler.getWeb().addGraphModelListener(statusBar);
        initScenarioModel();
        TaskGen.initTasks(scenarioModel);
        // Closing the window goes through quit, so user properties are saved and any running crawl
        // is aborted before the frame goes away.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		quit(true);
	    }
            });

        // No job is installed yet, so this enables start and save and disables stop.
        enableControls();
        mainPanel.add(appPanel, BorderLayout.CENTER);
        mainPanel.add(statusBar, BorderLayout.SOUTH);
    }

    protected void initToolFinished() {
    }

    protected void initFrameIcon() {
	ImageIcon icon = (ImageIcon)StdIconFactory.getIconFromCollection(
	    "WebCrawler", 
	    1);
	if(icon != null) {
	    setIconImage(icon.getImage());
	}
    }

    public static PureCrawler getInstance() {
	return rootFrame;
    }

    /**
     * Creates the eight commands, each bound to a command name, and registers them all as static
     * commands with the action manager.
     */
    private void initActions() {
	consoleAction = new ActionCommand(this /*receiver*/, 
	                                  "debug-window-command") {

		public boolean isEnabled() {
		    // Always enabled
		    return true;
		}

		public void execute() {
		    getConsole().setVisible(true);
		}
	    };
	propertiesAction = new ActionCommand(this /*receiver*/, 
	                                     "tool-properties-command") {
		public void execute() {
		    // The properties panel is built lazily on first use and reused afterwards.
		    if(propsPanel == null) {
			propsPanel = new PropertiesPanel(PureCrawler.this);
		    }
		    propsPanel.showInFrame();
		}
	    };
	saveAction = new ActionCommand(this /*receiver*/,
			"save-as-command") {
			public void execute() {
				saveConfiguration();
			}
		};
	exitAction = new ActionCommand(this /*receiver*/, 
	                               "exit-command") {
		public void execute() {
		    quit(true);
		}
	    };
	startCrawlerAction = new ActionCommand(this /*receiver*/,
	                                       "start-crawler-command") {
		public void execute() {
		    startCrawler();
		}
	    };
	stopCrawlerAction = new ActionCommand(this /*receiver*/,
	                                      "stop-crawler-command") {
		public void execute() {
		    stopCrawler();
		}
	    };
        helpAction = new ActionCommand(this /*receiver*/, 
                                       "help-users-guide-command") {
		public void execute() {
                    // Opens the user's guide as a file URL built from the application.home and
                    // crawler.info.url system properties, using the browser executable from the
                    // user properties.
                    HtmlUtil.showURL(PureCrawler.this,
                                     "file:///"+System.getProperty("application.home")+"/"+System.getProperty("crawler.info.url"),
                                     UserProperties.getUserProperties().getBrowserExec());
                }};
	aboutAction = new ActionCommand(this /*receiver*/, "help-about-command") {
		public void execute() {
		    // Created once on first use; its title joins the application.title system property
		    // with the localized frame title.
		    if(aboutPanel == null) {
			aboutPanel = new AboutPane(System.getProperty("application.title") + " "+ getText("title"));
		    }
		    aboutPanel.showAboutDialog(PureCrawler.this);
		}
	    };
				    				    				    
	actionManager.addStaticActionCommand(consoleAction);
	actionManager.addStaticActionCommand(propertiesAction);
	actionManager.addStaticActionCommand(saveAction);
	actionManager.addStaticActionCommand(exitAction);
	actionManager.addStaticActionCommand(startCrawlerAction);
	actionManager.addStaticActionCommand(stopCrawlerAction);
	actionManager.addStaticActionCommand(helpAction);
	actionManager.addStaticActionCommand(aboutAction);				    				    				    
    }

    /**
     * The menu bar and toolbar are looked up by name in the UI factory, and either one is only
     * installed if the factory returns it. The toolbar goes north, leaving center for the app
     * panel and south for the status bar.
     */
    private void createActionManagerComponents() {
	UIFactory factory = actionManager.getUIFactory();

	JMenuBar menubar = factory.createMenuBar("crawler-main-menu");
	if(menubar != null) {
	    setJMenuBar(menubar);
	}
	
	JToolBar toolbar = (JToolBar)factory.createToolBar("crawler-main-toolbar");
	if(toolbar != null) {
	    getContentPane().add(toolbar, BorderLayout.NORTH);
	}
    }

    void showResourceInfo(Resource r) {
        showResourceInfo(r, true);
    }

    /**
     * Creates the info panel on first call. With showAlways false the resource is shown only if
     * the info dialog is already open, so callers can refresh an open dialog without popping up a
     * new one.
     */
    void showResourceInfo(Resource r, boolean showAlways) {
        if (infoPanel == null)
            infoPanel = new ResourceInfoPanel();
        if (showAlways || (!showAlways && infoPanel.isDialogVisible())) {
            infoPanel.showResource(this, r);
        }
    }

    /**
     * Builds four tabs in this order: crawler settings, statistics, view and task tree; the tab
     * pane reports selection changes to stateChanged.
     */
    private JPanel initAppPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        settingsPanel = new SettingsPanel();
        viewPanel = new ViewPanel(webHandler, this);
        createScenarioTreeControl();
        statsPanel = new StatisticsPanel(webHandler, this);

        tabbedPane = new JTabbedPane();
        tabbedPane.addChangeListener(this);

        tabbedPane.addTab(getText("crawler"),
                          null, //icon,
                          settingsPanel,  //the corresponding component
                          getText("crawler.info"));

        tabbedPane.addTab(getText("stats"),
                           null,
                           statsPanel,
                           getText("stats.info"));

        tabbedPane.addTab(getText("view"),
                          null, //icon,
                          viewPanel,
                          getText("view.info")
                          );

        tabbedPane.addTab(getText("task"),
                          null, toolScenarioTreeControl,
                          getText("task.info"));

        panel.add(tabbedPane, BorderLayout.CENTER);
        return  panel;
    }

    /**
     * Writes user properties only when this is the main frame, properties exist and saveProps is
     * true; then aborts any running crawl and closes the window.
     */
    public void quit(boolean saveProps) {
        
        if(isMain() && UserProperties.getUserProperties()!=null) {
            if(saveProps==true) {
                UserProperties.getUserProperties().writeProps();
            }
        }

        stopCrawler();
        exit();
    }

    /**
     * The frame is hidden in every case, but only the main frame is disposed and ends the JVM, so
     * a non-main instance leaves the host application running.
     */
    private void exit() {
	setVisible(false);

	if (isMain()) {
	    dispose();
	    System.exit(0);
	}
    }

    /**
     * Adds a new root sequence node to the task tree and fills it from the given pages. With
     * traverse only the first page is used, as the root of a subtree built from the view tree down
     * to maxDepth; an empty list leaves the new root empty. Without traverse each page becomes one
     * direct child, in list order. The new root is then selected.
     */
    void generateTasks(List pageList, 
                       boolean traverse, 
                       int maxDepth) {
        // create a new root node
        AbstractInfoNode httpSite = toolScenarioTreeControl.createNewRootSequenceNode();
        if (traverse) {
            if (pageList.size() > 0) {
                TaskGen.addSubtreeNodes(httpSite, (Resource) pageList.get(0), viewPanel.getTree(),
                                maxDepth, -1);
            }
        } else {
            Iterator i = pageList.iterator();
            while (i.hasNext()) {
                httpSite.add(TaskGen.createNode((Resource) i.next()));
            }
        }
        if (httpSite != null) {
            toolScenarioTreeControl.setSelection(httpSite);
        }
    }

    public boolean isCrawlerRunning() {
        return jobControl != null;
    }

    /**
     * Returns false and changes nothing if a crawl is already installed, the start URL cannot be
     * parsed or installing the job fails; returns true once the job has started.
     */
    public boolean startCrawler() {
	if(isCrawlerRunning()) {
	    return false;
	}
				  
        if (jobControl != null) { 
            jobControl.removeQueueListener(statusBar);
        }
        URL url = null;
        try {
            String urlStr = settingsPanel.getStartUrl();
            if (!urlStr.matches("(?i)https?://.*"))
		urlStr = "http://" + urlStr;
            url = new URL(urlStr);
        } catch (MalformedURLException mue) {
            showErrorDialog("Invalid invalid start URL: ", mue);
            return false;
        }

        // Proxy settings live in the JVM-wide system properties. They are set only when the host
        // is non-empty and the port positive, so an enabled but incomplete proxy leaves any
        // earlier values in place; with the proxy off both keys are removed.
        Properties sysProps = System.getProperties();
        if (settingsPanel.useProxy()) {
            String proxyHost = settingsPanel.getProxyHost();
            int proxyPort = settingsPanel.getProxyPort();
            if (proxyHost != null && proxyHost.length() > 0 && proxyPort > 0) {
                sysProps.setProperty("proxyHost", proxyHost);
                sysProps.setProperty("proxyPort", ""+proxyPort);
            }
        } else {
            sysProps.remove("proxyHost");
            sysProps.remove("proxyPort");
        }

	// Initialize meta-data tables for storing header information.
	Properties props = new Properties();
	props.put("crawl.storeMeta", "true");
	props.put("crawl.storeHttpMeta", "true");
	
        // The origin resource is handed to the WebHandler before the job is built from it.
        Resource origin = new Resource(url);
        webHandler.setOrigin(origin);
        WebConstraint wc = settingsPanel.getConstraint();
        short depth = settingsPanel.getDepth();
        // A depth below 1 is replaced by the largest short value, so 0 or -5 both become 32767.
        if (depth < 1) {
            depth = Short.MAX_VALUE;
        }
        URLCrawlConfig c = new URLCrawlConfig(wc, props);
        URLCrawlJob job = new URLCrawlJob(origin, depth);
        // Cleared first so that if install throws, isCrawlerRunning stays false.
        jobControl = null;
        try {
            jobControl = webHandler.install(job, 1, c);
        } catch (WebException we) {
            showErrorDialog("Error", we);
            return false;
        }
        // The status bar is attached to the job queue before the job starts and stays attached for
        // the run.
        jobControl.addQueueListener(statusBar);
        jobControl.start();
        viewPanel.jobStarted();
        statsPanel.jobStarted();

        enableControls();
	return true;
    }

    /**
     * Aborts the job and clears the controller at once, so the controls switch back to idle
     * without waiting for the job's own abort event.
     */
    public boolean stopCrawler() {
	if(!isCrawlerRunning()) {
	    return false;
	}
				  
        jobControl.abort();
        jobControl = null;
        enableControls();
	return true;
    }

    private static String getText(String key) {
        return I18N.getString(PureCrawler.class, key);
    }

    /**
     * Save and start are enabled only while idle and stop only while running; the status bar is
     * told the same state.
     */
    private void enableControls() {
        boolean running = isCrawlerRunning();

	saveAction.setEnabled(!running);
	startCrawlerAction.setEnabled(!running);
	stopCrawlerAction.setEnabled(running);
        statusBar.setRunning(running);
    }

    //handle tab change
    public void stateChanged(ChangeEvent e) {
	// The selected tab becomes the action manager's current context; nothing happens when no tab
	// is selected.
	JComponent comp = (JComponent)tabbedPane.getSelectedComponent();
	if(comp != null) {
	    getActionManager().setCurrentContext(comp);
	} 
    }

    SettingsPanel getSettings() {
        return settingsPanel;
    }

    /**
     * Posts the dialog to the Swing event thread, so it can be called from job threads as
     * jobInternalFailure does; the dialog has no parent and uses the exception itself as its
     * message.
     */
    private synchronized void showErrorDialog(String title, Throwable ex) {
        Runnable doFireEvent = new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(null, ex, title,
                                                  JOptionPane.ERROR_MESSAGE);
                }
            };
        SwingUtilities.invokeLater(doFireEvent);
    }


    public void jobWasStarted(JobEvent ignored) {
    }

    public void jobWasHalted(JobEvent ignored) {
    }

    public void jobWasResumed(JobEvent ignored) {
    }

    /**
     * An abort is handled exactly like a normal completion.
     */
    public void jobWasAborted(final JobEvent e) {
        jobWasCompleted(e);
    }

    /**
     * Job events may arrive on a non-Swing thread; then the call is re-posted to the event thread,
     * so the controller, the controls and the panels are only touched there.
     */
    public void jobWasCompleted(final JobEvent e) {
        if (SwingUtilities.isEventDispatchThread()) {
            jobControl = null;
            enableControls();
            postCrawlUpdate();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        jobWasCompleted(e);
                    }});
        }
    }

    void postCrawlUpdate() {
        // Update the stats and view panels after a short delay.
        Timer timer = new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    statsPanel.jobCompleted();
                    viewPanel.jobCompleted();
                }
            });
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Prints the event and the exception's stack trace, then shows the exception in an error
     * dialog; the running state and the controls are left as they are.
     */
    public void jobInternalFailure(JobEvent e) {
        System.out.println("Internal failure: " + e);
        e.getException().printStackTrace();
        showErrorDialog("Error", e.getException());
    }


    /**
     * Creates the tool as the main frame, so quitting saves user properties and exits the JVM.
     */
    public static void main(String argv[]) {
        new PureCrawler(true);
    }

}
