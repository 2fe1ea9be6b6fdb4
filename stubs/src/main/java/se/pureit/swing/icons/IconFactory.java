/* Stand-in for the PureIT Swing library (se.pureit): icons and images by resource or file name. */
package se.pureit.swing.icons;

import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads an icon or image named by a classpath resource (with or without the leading slash) or,
 * failing that, by a file path. Unknown names give null.
 */
public class IconFactory
{
	private static final IconFactory instance = new IconFactory();

	public static IconFactory getInstance()
	{
		return instance;
	}

	public Icon getIcon(String name)
	{
		URL url = find(name);
		return url == null ? null : new ImageIcon(url);
	}

	public Image getImage(String name)
	{
		URL url = find(name);
		return url == null ? null : new ImageIcon(url).getImage();
	}

	private URL find(String name)
	{
		URL url = IconFactory.class.getResource(name.startsWith("/") ? name : "/" + name);
		File file = new File(name);
		if (url == null && file.isFile())
		{
			try
			{
				url = file.toURI().toURL();
			}
			catch (MalformedURLException e)
			{
				// a file that exists always has a URL
			}
		}
		return url;
	}
}
