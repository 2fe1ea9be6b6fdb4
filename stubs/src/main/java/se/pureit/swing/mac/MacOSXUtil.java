/* Stand-in for the PureIT Swing library (se.pureit): Mac OS X integration. */
package se.pureit.swing.mac;

import java.awt.Desktop;
import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Mac OS X integration: the screen menu bar and application name, and the application menu's
 * About, Preferences and Quit entries (through java.awt.Desktop).
 */
public class MacOSXUtil
{
	public static boolean isMac()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/** Sets the apple.* properties: the menu bar at the top of the screen, the application name. */
	public static void setMacProperties(String title)
	{
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		if (title != null)
		{
			System.setProperty("apple.awt.application.name", title);
		}
	}

	/**
	 * Runs the actions from the application menu's About, Preferences and Quit entries. Quit is left
	 * to the exit action (which saves and exits itself).
	 */
	public static void installMenuActions(Action about, Action properties, Action exit)
	{
		if (!Desktop.isDesktopSupported())
		{
			return;
		}
		Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(Desktop.Action.APP_ABOUT))
		{
			desktop.setAboutHandler(e -> fire(about));
		}
		if (desktop.isSupported(Desktop.Action.APP_PREFERENCES))
		{
			desktop.setPreferencesHandler(e -> fire(properties));
		}
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER))
		{
			desktop.setQuitHandler((e, response) ->
			{
				response.cancelQuit();
				fire(exit);
			});
		}
	}

	private static void fire(Action action)
	{
		action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, null));
	}
}
