/* Stand-in for the PureIT utility library (se.pureit): localized texts. */
package se.pureit.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up texts in the resource bundle named after a class (for com.x.Y the bundle com/x/Y.properties).
 * A missing bundle or key gives the key itself, so a gap shows in the GUI instead of breaking it.
 */
public final class I18N
{
	private I18N()
	{
	}

	/** The text for key in the bundle of class c, or the key when there is none. */
	public static String getString(Class<?> c, String key)
	{
		try
		{
			return ResourceBundle.getBundle(c.getName(), Locale.getDefault(), c.getClassLoader()).getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}

	/** The text for key with its {0}, {1}... placeholders filled by java.text.MessageFormat. */
	public static String getString(Class<?> c, String key, Object[] args)
	{
		return MessageFormat.format(getString(c, key), args);
	}
}
