/*
 * Connects a ScenarioModel and a ToolsFrame to the load, save and import flow of
 * AbstractLoadSaveHandler, reading and writing PLC documents through one XmlManager. The public
 * entry methods store the model to work on and then hand over to the base class, which calls back
 * into doSave, doLoadFile, hasContent, getElementsToImport and doReadDocument. The import queries
 * and doReadDocument read from the document that doLoadFile last parsed into the XmlManager, so a
 * load must come first.
 */
package com.brinoro.tools.gui;

import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.gui.io.AbstractLoadSaveHandler;
import com.brinoro.task.xml.XmlManager;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Load save to PLC.
 *
 */
public class LoadSaveHandler extends AbstractLoadSaveHandler {

    private ToolsFrame toolsFrame;

    private ScenarioModel scenarioModel;

    private XmlManager xmlManager;

    /**
     * Path of the last saved or fully loaded file; null until then, and left unchanged by an
     * import.
     */
    private String currentPLCFile;

    public LoadSaveHandler(ToolsFrame toolsFrame) {
        this.toolsFrame = toolsFrame;
        xmlManager = new XmlManager();
    }

    public String getCurrentPLCFile() {
        return currentPLCFile;
    }

    // Save

    public void saveFile(Component parentComponent, ScenarioModel scenarioModel, String fileName) {
        this.scenarioModel = scenarioModel;
        // A null name falls back to the save dialog, with null passed on as the current file.
        if (fileName == null) {
            askAndSaveFile(parentComponent, scenarioModel, fileName);
        } else {
            File file = new File(fileName);
            super.saveFile(parentComponent, file, true, true);
        }
    }

    public void askAndSaveFile(Component parentComponent,
            ScenarioModel scenarioModel, String currentFile) {
        this.scenarioModel = scenarioModel;
        super.askAndSaveFile(parentComponent, currentFile);
    }

    // Load

    public void askAndLoadFile(Component parentComponent, ScenarioModel scenarioModel) {
        this.scenarioModel = scenarioModel;
        super.askAndLoadFile(parentComponent, false);
    }

    /**
     * Does not set scenarioModel, so hasContent sees whatever model an earlier call stored.
     */
    public void loadPlcFile(Component parentComponent, String fileName) {
        super.askAndLoadFile(parentComponent, fileName, false);
    }

    public void askAndImportFile(Component parentComponent, ScenarioModel scenarioModel) {
        this.scenarioModel = scenarioModel;
        super.askAndLoadFile(parentComponent, true);
    }

    // Element flags: 1 = task types, 2 = scenarios, 4 = parameter generators
    protected void doSave(File file, int elementsToSave) throws IOException {
        // The bit flags select the sections, e.g. elementsToSave 5 (1|4) writes task types and
        // parameter generators but no scenarios.
        xmlManager.save(new FileOutputStream(file), scenarioModel,
                (elementsToSave & 1) != 0,
                (elementsToSave & 2) != 0,
                (elementsToSave & 4) != 0);
        currentPLCFile = file.getPath();
        toolsFrame.setFrameLabel();
    }

    protected void doLoadFile(File selectedFile) throws IOException {
        xmlManager.load(new FileInputStream(selectedFile));
    }

    protected boolean hasContent() {
        return (scenarioModel != null && scenarioModel.hasContent());
    }

    protected int getElementsToImport() {
        // Same bits as doSave; a document holding scenarios and parameter generators gives 2|4 =
        // 6.
        int elements = 0;
        if (xmlManager.isScenariosInDocument())
            elements = 2;
        if (xmlManager.isTaskTypesInDocument())
            elements |= 1;
        if (xmlManager.isParameterGeneratorsInDocument())
            elements |= 4;
        return elements;
    }

    protected void doReadDocument(File selectedFile, int elementsToLoad) throws IOException {
        ScenarioModel tmpScenarioModel = xmlManager.getScenarioModel();
        // -1 means a plain load: the parsed model replaces the frame's model and the file becomes
        // current and recent. Any other value merges the chosen sections into the stored model,
        // which must be non-null.
        if (elementsToLoad != -1) {
            // import
            scenarioModel.importScenarioModel(tmpScenarioModel, elementsToLoad);
            toolsFrame.setScenarioModel(scenarioModel);
        } else {
            // not import
            toolsFrame.setScenarioModel(tmpScenarioModel);
            currentPLCFile = selectedFile.getPath();
            toolsFrame.setFrameLabel();
            UserProperties.getUserProperties().addRecentFile(currentPLCFile);
        }
    }
}
