/* Stand-in for the PureIT Swing library (se.pureit): named icons from an icon preferences file. */
package se.pureit.swing.icons;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * Icons by name from an icon preferences file (properties: {@code collection.name=value}). A value is
 * the classpath resource of an image. A name without an entry, or whose image is missing, gives a blank
 * placeholder.
 */
public class StdIconFactory
{
	private static final Properties icons = new Properties();
	private static String collection = "ix";

	/** Reads the icon preferences from a classpath resource (e.g. "/icons.prefs"). */
	public static void setIconFile(String resource)
	{
		icons.clear();
		try (InputStream in = StdIconFactory.class.getResourceAsStream(resource))
		{
			if (in == null)
			{
				System.out.println("Icon file not found: " + resource);
				return;
			}
			icons.load(in);
		}
		catch (IOException e)
		{
			System.out.println("ERROR reading icon file " + resource + ": " + e.getMessage());
		}
	}

	/** Sets the collection whose entries getIconFromCollection reads (the name prefix). */
	public static void setIconCollection(String name)
	{
		collection = name;
	}

	/** The named icon at the size of its image. */
	public static ImageIcon getIconFromCollection(String name)
	{
		return createIcon(name, 0);
	}

	/** The named icon in a size: 1 large (24 pixels), 2 small (16 pixels). */
	public static ImageIcon getIconFromCollection(String name, int size)
	{
		return createIcon(name, size == 1 ? 24 : 16);
	}

	private static ImageIcon createIcon(String name, int pixels)
	{
		int side = pixels > 0 ? pixels : 16;
		String value = icons.getProperty(collection + "." + name);
		URL url = value == null ? null : StdIconFactory.class.getResource(value);
		if (url == null)
		{
			return new ImageIcon(new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB));
		}
		ImageIcon icon = new ImageIcon(url);
		if (pixels > 0 && (icon.getIconWidth() != pixels || icon.getIconHeight() != pixels))
		{
			icon = new ImageIcon(icon.getImage().getScaledInstance(pixels, pixels, Image.SCALE_SMOOTH));
		}
		return icon;
	}
}
