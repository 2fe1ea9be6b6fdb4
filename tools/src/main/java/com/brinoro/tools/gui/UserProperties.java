/*
 * Holds the GUI's per-user settings as a single lazily created instance backed by a PureProperties
 * table. The constructor reads the file named by the brinoro.userprops system property. When that
 * property is missing or the file cannot be read, it falls back to an empty table, and checkProps
 * then fills gaps from JVM system properties. Getters and setters change only the in-memory table
 * and the recent-files list. Nothing reaches disk until writeProps copies the list into numbered
 * keys and stores the table.
 */
package com.brinoro.tools.gui;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.pureit.util.PureProperties;
import se.pureit.util.i18n.I18N;

public class UserProperties
{
	private PureProperties pureProps;
	/**
	 * Ordered most recently used first; filled from numbered keys at startup and written back to
	 * the same keys by writeProps.
	 */
	private List<String> recentFiles = new ArrayList<>();
	private String userPrefsFile;
	/**
	 * Set when no file path is given, so writeProps skips saving.
	 */
	private boolean transientOnly = false;

	private static String PROPS_HEADER = "BrinoRo User Properties";
	private static String BROWSER_EXEC_KEY = "brinoro.browserexec";
	private static String LOOK_AND_FEEL_KEY = "brinoro.lookandfeel";
	private static String CONSOLE_DEST_KEY = "brinoro.consoledestination";
	private static String SHOW_DEBUG_TOOLBAR_KEY = "brinoro.debugtoolbarvisible";
	private static String LOADED_FILES_KEY = "brinoro.loadedfiles";

	/**
	 * Caps both the keys read at startup (suffixes 0 to 9) and the list length kept by
	 * addRecentFile.
	 */
	private static int MAX_RECENT_PLC_FILES = 10;
	private static UserProperties instance;


	/**
	 * Creates the instance on the first call, which also reads the file; later calls return that
	 * same object.
	 */
	public static UserProperties getUserProperties()
	{
		if (instance == null)
			instance = new UserProperties();

		return instance;
	}

	private UserProperties()
	{
        userPrefsFile = System.getProperty("brinoro.userprops");
        if (userPrefsFile == null) {
            System.out.println(I18N.getString(getClass(), "userPropsNotSpecified"));
            transientOnly = true;
        } else {
            readProps();
        }
		// Covers both the transient case and a failed read, so the accessors and checkProps never
		// see a null table.
		if (pureProps == null) {
			pureProps = new PureProperties();
		}
		checkProps();
	}

	public PureProperties getProperties()
	{
		return pureProps;
	}

	public String getBrowserExec()
	{
		return pureProps.getProperty(BROWSER_EXEC_KEY, "");
	}

	public void setBrowserExec(String browserExec)
	{
		pureProps.put(BROWSER_EXEC_KEY, browserExec);
	}

	public String getLookAndFeel()
	{
		return pureProps.getProperty(LOOK_AND_FEEL_KEY, "");
	}

	public void setLookAndFeel(String lfName)
	{
		pureProps.put(LOOK_AND_FEEL_KEY, lfName);
	}

	public String getConsoleDestination()
	{
		return pureProps.getProperty(CONSOLE_DEST_KEY, "");
	}

	public void setConsoleDestination(String dest)
	{
		pureProps.put(CONSOLE_DEST_KEY, dest);
	}

	public Boolean isDebugToolbarVisible()
	{
		// Defaults to true when the key is absent.
		return pureProps.getBooleanProperty(SHOW_DEBUG_TOOLBAR_KEY, true);
	}

	public void setDebugToolbarVisible(Boolean bool)
	{
		pureProps.putBoolean(SHOW_DEBUG_TOOLBAR_KEY, bool);
	}

	public String[] getRecentFiles()
	{
		return recentFiles.toArray(new String[recentFiles.size()]);
	}

	/**
	 * Moves an already listed path to the front instead of duplicating it. Example: with [a, b],
	 * adding b gives [b, a]. Adding a new path to a full list of 10 yields 11 entries, and the
	 * trim drops the one at index 10, the oldest.
	 */
	public void addRecentFile(String path)
	{
		recentFiles.remove(path);
		recentFiles.add(0, path);

		if (recentFiles.size() > MAX_RECENT_PLC_FILES) {
			for (int i=MAX_RECENT_PLC_FILES; i < recentFiles.size(); i++) {
				recentFiles.remove(i);
			}
		}
	}

	/**
	 * A missing file is silent, while other failures print the exception; both leave pureProps
	 * null for the constructor to replace.
	 */
	private void readProps()
	{
		FileInputStream fileStream = null;

		try {
			fileStream = new FileInputStream(userPrefsFile);
			pureProps = readStdProps(fileStream);
		}
		catch (FileNotFoundException fnf) {
			pureProps = null;
		}
		catch (Exception th) {
			System.err.println(th);
			pureProps = null;
		}
		finally {
			try {if (fileStream != null) fileStream.close();} catch(Exception e) {}
		}
	}

	/**
	 * Returns null rather than a partially loaded table when load throws.
	 */
	private PureProperties readStdProps(InputStream is)
	{
		PureProperties props = new PureProperties();

		try {
			props.load(is);
		}
		catch (Exception e) {
			System.err.println(e);
			return null;
		}

		return props;
	}

	private void checkProps()
	{
		// An empty stored value counts as unset, so a system property with the same key can supply
		// the browser command. It is then copied into the table and therefore saved on the next
		// write.
		String tmp = pureProps.getProperty(BROWSER_EXEC_KEY, null);

		if (tmp == null  ||  tmp.length() == 0) {
			tmp = System.getProperty(BROWSER_EXEC_KEY);
		}

		if (tmp != null) {
			pureProps.put(BROWSER_EXEC_KEY, tmp);
		}

		// Reads brinoro.loadedfiles.0 to .9 and skips missing indices, so gaps in the numbering
		// are closed up in the list.
		for (int i=0; i<MAX_RECENT_PLC_FILES; ++i) {
			String item = pureProps.getProperty(LOADED_FILES_KEY + "." + i);
			if (item != null)
				recentFiles.add(item);
		}

		// System properties are consulted only when the file supplied no recent files at all.
		if (recentFiles.size() == 0) {
			for (int i=0; i<MAX_RECENT_PLC_FILES; ++i) {
				String item = System.getProperty(LOADED_FILES_KEY + "." + i);
				if (item != null && !recentFiles.contains(item))
					recentFiles.add(item);
			}
		}
	}

	public void writeProps()
	{
		if (transientOnly) {
			// No user properties file was specified, so there is nowhere to write.
			return;
		}

		// Entry i goes to key brinoro.loadedfiles.i, matching the order checkProps reads back.
		int i = 0;
		for (Iterator<String> iter = recentFiles.iterator(); iter.hasNext(); ++i) {
			pureProps.put(LOADED_FILES_KEY + "." + i, iter.next());
		}

		FileOutputStream fileStream = null;

		try {
			fileStream = new FileOutputStream(userPrefsFile);
			pureProps.store(fileStream, PROPS_HEADER);
		}
		catch (Exception e) {
			System.err.println(e);
		}
		finally {
			try {if (fileStream != null) fileStream.close();} catch(Exception e) {}
		}
	}

}
