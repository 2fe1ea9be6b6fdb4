/*
 * Abstract JFrame base that runs a fixed start-up sequence and leaves initTool and
 * initToolFinished to subclasses. It loads actions from an XML resource, sets the frame icon,
 * creates empty menu and tool bars and sets the title; the main frame also gets a look and feel,
 * icon settings and a debug console. It then calls initTool, sizes action icons, installs macOS
 * menu actions, sizes and centres the frame, and finally calls initToolFinished. The main frame
 * runs the early steps on a SwingWorker behind a splash window and finishes in done() on the event
 * thread. A non-main frame runs the same steps synchronously, skips look and feel, icon settings
 * and console, and is not made visible here.
 */
package com.brinoro.tools.gui;

import com.incors.plaf.alloy.AlloyLookAndFeel;

import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import org.jdesktop.swingworker.SwingWorker;

import se.pureit.swing.console.Console;
import se.pureit.swing.icons.StdIconFactory;
import se.pureit.swing.mac.MacOSXUtil;
import se.pureit.swing.plaf.LFUtil;
import se.pureit.swing.plaf.UISwitchListener;
import se.pureit.swing.util.PureSwingUtil;
import se.pureit.swing.util.SplashWindow;
import se.pureit.swing.util.WaitIndicator;
import se.pureit.swing.xmlactions.ActionManager;

public abstract class ToolsJFrame extends JFrame
{
    private static final String ICON_PREFS = "/icons.prefs";
    private static final String ACTIONS_XML = "/brinoro-actions.xml";
    private String title;
    private String frameIconName;
    private boolean isMain;

    protected ActionManager actionManager;

    private SplashWindow splashWindow;
    private JToolBar toolBar;
    private JMenuBar menuBar;

    private Console console;
    /**
     * initSizeAndCenter enlarges the packed frame to at least 650 by 350.
     */
    private Dimension minStartSize = new Dimension(650, 350);
    /**
     * Passed as the name of the ActionManager created in initStep2.
     */
    private String actionManagerName;
    /**
     * Non-null only while the frame is marked busy.
     */
    private WaitIndicator waitIndicator;


    public ToolsJFrame(boolean isMain, String actionManagerName)
    {
        this.isMain = isMain;
        this.actionManagerName = actionManagerName;
    }



    /**
     * Frame initialization. For the main frame, the actual initialization is done in a
     * background worker thread while a splash window is shown.
     */
    protected void initializeFrame(String title, String frameIconName, String splashIconName, String lookAndFeelName, String iconCollection)
    {
        this.title = title;
        this.frameIconName = frameIconName;

        if (isMain)
        {
            setLookAndFeel(lookAndFeelName);

            splashWindow = new SplashWindow(splashIconName, 4);
            splashWindow.setVisible(true);
            splashWindow.setText("Initializing");

            // The icon file and collection are set before the worker starts, because initStep2
            // loads the frame icon from that collection.
            initIcons(iconCollection);

            SwingWorker worker = new SwingWorker<Void,Void> () {
                @Override
                protected Void doInBackground() throws Exception
                {
                    splashWindow.setText("Init actions");
                    // initStep2 runs first so the action manager, menu bar and tool bar exist when
                    // initTool runs.
                    initStep2();

                    splashWindow.setText("Init GUI");
                    initTool();

                    // This text is shown only after initTool has returned.
                    splashWindow.setText("Init Tool");
                    return null;
                }


                // SwingWorker runs done() on the event dispatch thread, so the visibility and
                // sizing calls below happen there.
                protected void done()
                {
                    try
                    {
                        get();
                    } catch (InterruptedException ie)
                    {
                        // Ignore
                    } catch (ExecutionException ee)
                    {
                        System.out.println("Error initializing tool!");
                        // The cause is printed in place of the ExecutionException wrapper, so the
                        // trace shows the exception raised by initStep2 or initTool.
                        Throwable ex = ee;
                        if (ee.getCause() != null) {
                            ex = ee.getCause();
                        }
                        ex.printStackTrace();
                        // Continue, the GUI still needs to be made visible
                    }

                    // Done initializing, set visible
                    realizeActionManagerIcons();
                    initMacActions();
                    initSizeAndCenter();

                    // The splash window is hidden before the frame is shown, and initToolFinished
                    // runs only once the frame is visible.
                    splashWindow.setVisible(false);
                    ToolsJFrame.this.setVisible(true);

                    initToolFinished();
                }

            };
            worker.execute();

        } else
        {

            // Runs on the caller's thread.
            initStep2();
            initTool();
            realizeActionManagerIcons();
            initMacActions();
            initSizeAndCenter();


            initToolFinished();
        }
    }


    protected Console getConsole()
    {
        return console;
    }

    

    public void setConsole(Console console)
    {
        this.console = console;
    }



    public ActionManager getActionManager()
    {
        return actionManager;
    }

    protected boolean isMain()
    {
        return isMain;
    }


    protected JToolBar getPureToolBar()
    {
        return toolBar;
    }


    protected JMenuBar getPureMenuBar()
    {
        return menuBar;
    }

    protected void initFrameIcon()
    {
        if (frameIconName != null)
        {
            ImageIcon icon = (ImageIcon) StdIconFactory.getIconFromCollection(frameIconName);
            if (icon != null)
            {
                setIconImage(icon.getImage());
            }
        }
    }

    protected abstract void initTool();


    protected abstract void initToolFinished();


    /**
     * Repeated busy calls keep a single indicator; clearing disposes it and resets the field so a
     * later call creates a new one.
     */
    public void setBusy(boolean busy)
    {
        if (busy) {
            if (waitIndicator == null) {
                waitIndicator = new WaitIndicator(this);
            }
        } else {
            if (waitIndicator != null) {
                waitIndicator.dispose();
                waitIndicator = null;
            }
        }
    }




    private void initIcons(String iconCollection)
    {
        StdIconFactory.setIconFile(ICON_PREFS);
        StdIconFactory.setIconCollection(iconCollection);

        if(isMain)
        {
            // Dialogs shown through JOptionPane without a parent frame use the main frame as their
            // root.
            JOptionPane.setRootFrame(this);
            if(MacOSXUtil.isMac())
            {
                MacOSXUtil.setMacProperties(title);
            }
        }
    }

    private void initStep2()
    {
        actionManager = createActionManager(ACTIONS_XML, actionManagerName);

        initFrameIcon();

        menuBar = new JMenuBar();

        toolBar = new JToolBar();
        toolBar.setFloatable(false);

        setTitle(title);

        if(isMain)
        {

            console = new Console("Debug Window");
            // The console destination comes from the same user property that PropertiesPanel
            // edits.
            console.setOutputDestination(UserProperties.getUserProperties().getConsoleDestination());
            // getConsole returns the console created just above.
            UIManager.addPropertyChangeListener(new UISwitchListener((JComponent)getConsole().getContentPane()));
        }

    }






    protected ActionManager createActionManager(String fileName, String name)
    {
        URL url = null;

        try
        {
            // The name is looked up on the classpath first; if it is not found, the same string is
            // used as a file path.
            url = ToolsJFrame.class.getResource(fileName);
            if (url == null)
            {
                url = new File(fileName).toURL();
            }

        } catch (MalformedURLException mfe)
        {
            // After this error the url stays null and is still passed to loadActions.
            System.out.println("ERROR: " + mfe.getMessage());
            System.out.println("Using default action-set");
        }

        ActionManager actionManager = new ActionManager(name);
        try
        {
            // Any load failure is printed, and the manager is returned either way.
            actionManager.loadActions(url);

        } catch (Exception e)
        {
            System.out.println("ERROR loading: " + fileName);
            e.printStackTrace();
        }

        // Key bindings are created even when loading the actions failed.
        actionManager.createKeyBindings("key-bindings");
        return actionManager;
    }


    private void realizeActionManagerIcons()
    {
        int menuSize = 2;
        int mainSize = 1;
        int subSize = 2;

        // Sizes are applied to three component groups of the action manager, which must already
        // exist, so this runs after initStep2.
        actionManager.setJComponentProperties(actionManager.getJComponents(1), menuSize);
        actionManager.setJComponentProperties(actionManager.getJComponents(3), mainSize);
        actionManager.setJComponentProperties(actionManager.getJComponents(4), subSize);
    }


    private void initMacActions()
    {
        if (MacOSXUtil.isMac())
        {

            // On macOS only, the about, properties and exit actions are looked up by id in the
            // loaded action set.
            MacOSXUtil.installMenuActions(
                    actionManager.getAction("help-about-command"),
                    actionManager.getAction("tool-properties-command"),
                    actionManager.getAction("exit-command"));

        }
    }



    private void setLookAndFeel(String lookAndFeelName)
    {
        if(isMain) // Only set LAF if main frame.
        {
            try
            {
                // Throwable is caught because a missing look-and-feel class raises an Error, not
                // an Exception.
                AlloyLookAndFeel.setProperty("alloy.isPopupShadowEffectEnabled", "false");

            }catch(Throwable te)
            {
                ; // Failed, not Alloy LAF, ignore.
            }

            if(lookAndFeelName != null)
            {
                try
                {
                    // A failure here is swallowed, and start-up continues with the look and feel
                    // already in place.
                    LFUtil.setLookAndFeel(this, lookAndFeelName, true);
                }catch (Exception e)
                {
                }
            }
        }
    }


    protected void initSizeAndCenter()
    {
        // pack sets the preferred size first, then each dimension is raised on its own. For
        // example, a packed 500 by 400 frame becomes 650 by 400.
        pack();

        Dimension size = getSize();
        boolean adjustSize = false;

        if(size.width < minStartSize.width)
        {
            size.width = minStartSize.width;
            adjustSize = true;
        }
        if(size.height < minStartSize.height)
        {
            size.height = minStartSize.height;
            adjustSize = true;
        }

        if(adjustSize)
        {
            setSize(size);
            validate();
        }
        // Centring happens whether or not the size was changed.
        PureSwingUtil.centerWindowOnScreen(this);
    }




}
