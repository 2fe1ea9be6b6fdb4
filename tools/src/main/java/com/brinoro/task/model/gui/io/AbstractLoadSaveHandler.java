package com.brinoro.task.model.gui.io;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saving, loading and importing of .plc files with file choosers and the overwrite and discard
 * questions; the subclass reads and writes the documents. Errors are shown in an error dialog.
 * Element flags: 1 = task types, 2 = scenarios, 4 = parameter generators.
 */
public abstract class AbstractLoadSaveHandler
{
	private JFileChooser chooser;

	/** Writes the given elements of the model to the file. */
	protected abstract void doSave(File file, int elementsToSave) throws IOException;

	/** Reads the file into a document. */
	protected abstract void doLoadFile(File selectedFile) throws IOException;

	/** True when the current model has content that a load would discard. */
	protected abstract boolean hasContent();

	/** The elements of the read document, to import. */
	protected abstract int getElementsToImport();

	/**
	 * Takes over the read document: -1 = load (replace the model), else import these elements.
	 */
	protected abstract void doReadDocument(File selectedFile, int elementsToLoad) throws IOException;

	/** Asks a file to save to, starting at currentFile (may be null), and saves all elements there. */
	public void askAndSaveFile(Component parent, String currentFile)
	{
		File file = chooseFile(parent, "Save", currentFile == null ? null : new File(currentFile), true);
		if (file != null)
		{
			// A name with no dot gets ".plc"; a name with a dot anywhere, e.g. "run.v2", is kept
			// as typed.
			if (file.getName().indexOf('.') < 0)
			{
				file = new File(file.getPath() + ".plc");
			}
			// JFileChooser does not confirm overwriting, so saveFile asks; the model's task types
			// are saved too.
			saveFile(parent, file, true, true);
		}
	}

	/**
	 * Saves scenarios and parameter generators to the file.
	 * @param askOverwrite ask before replacing an existing file
	 * @param withTaskTypes save the model's own task types too
	 */
	public void saveFile(Component parent, File file, boolean askOverwrite, boolean withTaskTypes)
	{
		// Only a Yes answer goes on; No or closing the dialog skips the save.
		if (askOverwrite && file.exists() && JOptionPane.showConfirmDialog(parent,
			"The file " + file.getName() + " exists. Replace it?", "Save",
			JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
		{
			return;
		}
		try
		{
			// Element flags are OR-ed: with task types 1|2|4 = 7, without 2|4 = 6.
			doSave(file, (withTaskTypes ? 1 : 0) | 2 | 4);
		}
		catch (IOException e)
		{
			showError(parent, "Could not save " + file, e);
		}
	}

	/** Asks a file and loads it (after asking to discard the current content) or imports it. */
	public void askAndLoadFile(Component parent, boolean importing)
	{
		// Asked before the chooser opens, so declining shows no file dialog. An import adds to the
		// model and needs no question.
		if (!importing && !askDiscard(parent))
		{
			return;
		}
		File file = chooseFile(parent, importing ? "Import" : "Load", null, false);
		if (file != null)
		{
			loadFile(parent, file, importing);
		}
	}

	/** Loads (after asking to discard the current content) or imports the named file. */
	public void askAndLoadFile(Component parent, String fileName, boolean importing)
	{
		if (importing || askDiscard(parent))
		{
			loadFile(parent, new File(fileName), importing);
		}
	}

	private void loadFile(Component parent, File file, boolean importing)
	{
		try
		{
			doLoadFile(file);
			// Only reached when doLoadFile read the file without error. -1 replaces the model; an
			// import takes the elements the read document holds.
			doReadDocument(file, importing ? getElementsToImport() : -1);
		}
		catch (IOException e)
		{
			showError(parent, "Could not read " + file, e);
		}
	}

	/** @return true when there is no content or the user agrees to discard it. */
	private boolean askDiscard(Component parent)
	{
		return !hasContent() || JOptionPane.showConfirmDialog(parent,
			"Discard the current scenarios?", "Load", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/** @return the chosen file, or null when cancelled. */
	private File chooseFile(Component parent, String title, File selected, boolean save)
	{
		// One chooser is made on first use and reused, so later dialogs open in the last folder
		// used.
		if (chooser == null)
		{
			chooser = new JFileChooser();
			chooser.setFileFilter(new FileNameExtensionFilter("Scenario files (*.plc)", "plc"));
		}
		chooser.setDialogTitle(title);
		// Null clears the previous choice, so Load and Import start with no file selected.
		chooser.setSelectedFile(selected);
		int answer = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	private static void showError(Component parent, String message, IOException e)
	{
		JOptionPane.showMessageDialog(parent, message + ":\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}
}
