/*
 * Abstract base for the tools' main windows. It adds a scenario model, a scenario tree control and
 * a lazily created save handler to ToolsJFrame's start-up sequence. The initializeFrame overloads
 * build the window title from the application.title system property and pass look-and-feel, icon
 * collection and about-icon settings to the superclass. initScenarioModel registers system task
 * types on ScenarioModel before creating a model instance. setScenarioModel forwards the model
 * only to a tree control that already exists, so a control created later does not get it from this
 * method.
 */
package com.brinoro.tools.gui;

import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.tasks.SystemTasksHandler;

import java.awt.Image;

import se.pureit.swing.icons.IconFactory;

/**
 * MainFrame in Tools package
 *
 */
public abstract class ToolsFrame extends ToolsJFrame
{
    protected ScenarioModel scenarioModel;
    protected ToolScenarioTreeControl toolScenarioTreeControl;
    protected LoadSaveHandler loadSaveHandler;



    public ToolsFrame(boolean isMain, String actionManagerName)
    {
        super(isMain, actionManagerName);
    }


    protected void initializeFrame()
    {
        // The title is null when the property is unset; "PureTestAppIcon" becomes the frame icon
        // name.
        String title = System.getProperty("application.title");
        doInitializeFrame(title, "PureTestAppIcon");
    }


    protected void initializeFrame(String title, String appIconName)
    {
        String tmp = System.getProperty("application.title");
        if(tmp != null)
        {
            // For example, the property "Studio" with title "Editor" gives "Studio - Editor"; an
            // unset property leaves the title as given.
            title = tmp+" - "+title;
        }
        doInitializeFrame(title, appIconName);
    }



    private void doInitializeFrame(String title, String appIconName)
    {
        String lookAndFeelName = UserProperties.getUserProperties().getLookAndFeel();
        // The icon collection defaults to "ix". The about icon may be null and is passed as the
        // splash image name.
        String iconCollection = System.getProperty("application.icon.collection", "ix");
        String aboutIcon = System.getProperty("application.about.icon");

        super.initializeFrame(title, appIconName, aboutIcon, lookAndFeelName, iconCollection);
    }


    @Override
    protected void initFrameIcon()
    {
        String frameIconNameProp = System.getProperty("application.frame.icon");
        if(frameIconNameProp != null)
        {
            Image frameImage = IconFactory.getInstance().getImage(frameIconNameProp);
            if(frameImage != null)
            {
                setIconImage(frameImage);
            }
        }
    }


    public void saveConfiguration()
    {
        // The handler is created on the first save and reused afterwards.
        if (loadSaveHandler == null)
        {
            loadSaveHandler = new LoadSaveHandler(this);
        }
        loadSaveHandler.askAndSaveFile(this, scenarioModel, null);
    }






    protected void initScenarioModel()
    {
        ScenarioModel.setSystemTaskTypes(SystemTasksHandler.getSystemTaskTypes());
        ScenarioModel.setGenericTasksMapping(SystemTasksHandler.getGenericTasksMapping());

        // A verification failure is only printed; the model is still created.
        if (!ScenarioModel.isSystemTaskTypesVerified())
        {
            System.out.println("Error loading system tasks! ");
        }

        scenarioModel = new ScenarioModel();
        setScenarioModel(scenarioModel);
    }


    protected void setScenarioModel(ScenarioModel model)
    {
        scenarioModel = model;

        if (toolScenarioTreeControl != null)
        {
            toolScenarioTreeControl.setScenarioModel(scenarioModel);
        }
    }

    protected void createScenarioTreeControl()
    {
        // getActionManager returns null until the superclass's initStep2 has run, so this must be
        // called after that step.
        toolScenarioTreeControl = new ToolScenarioTreeControl(getActionManager());
    }


    /**
     * Left empty for subclasses to override.
     */
    protected void setFrameLabel()
    {
    }



}
