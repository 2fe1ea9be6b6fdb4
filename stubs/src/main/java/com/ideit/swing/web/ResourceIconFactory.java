/* Stand-in for the IDE IT crawler Swing library (com.ideit.swing.web): icons of web resources. */
package com.ideit.swing.web;

import com.ideit.web.Resource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Small drawn icons for the kinds of resource: HTML page, image, other, error.
 */
public class ResourceIconFactory
{
	private static final Icon PAGE = draw(0);
	private static final Icon IMAGE = draw(1);
	private static final Icon OTHER = draw(2);
	private static final Icon ERROR = draw(3);

	private ResourceIconFactory()
	{
	}

	/**
	 * Returns the icon of the resource's kind: error state, text/html, image/*, or anything else.
	 */
	public static Icon getResourceIcon(Resource r)
	{
		if (r.getState() == 3) {
			return ERROR;
		} else if (r.getMimeType().equals("text/html")) {
			return PAGE;
		} else if (r.getMimeType().startsWith("image/")) {
			return IMAGE;
		}
		return OTHER;
	}

	/**
	 * Draws a 16x16 icon: 0 a page with text lines, 1 a picture, 2 a plain sheet, 3 a red cross.
	 */
	private static Icon draw(int kind)
	{
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (kind == 3) {
			g.setColor(new Color(200, 30, 30));
			g.fillOval(1, 1, 14, 14);
			g.setColor(Color.WHITE);
			g.setStroke(new BasicStroke(2));
			g.drawLine(5, 5, 10, 10);
			g.drawLine(10, 5, 5, 10);
		} else {
			g.setColor(kind == 1 ? new Color(200, 230, 255) : Color.WHITE);
			g.fillRect(2, 1, 12, 14);
			g.setColor(kind == 0 ? new Color(40, 80, 170) : kind == 1 ? new Color(30, 130, 50) : Color.GRAY);
			g.drawRect(2, 1, 11, 13);
			if (kind == 0) {
				for (int y = 4; y <= 11; y += 2) {
					g.drawLine(4, y, 11, y);
				}
			} else if (kind == 1) {
				g.fillPolygon(new int[] {3, 7, 10, 13}, new int[] {14, 7, 11, 14}, 4);
				g.setColor(new Color(240, 190, 0));
				g.fillOval(9, 3, 3, 3);
			}
		}
		g.dispose();
		return new ImageIcon(img);
	}
}
