/* Stand-in for the PureIT Swing library (se.pureit): builds menu bars and tool bars from the actions file. */
package se.pureit.swing.xmlactions;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

/**
 * Makes the menu bars and tool bars that an ActionManager's actions file defines, out of that
 * manager's actions, and adds their items and buttons to its component groups.
 */
public class UIFactory
{
	private final ActionManager manager;

	UIFactory(ActionManager manager)
	{
		this.manager = manager;
	}

	/** The named menu bar, or null when the actions file has none of that name. */
	public JMenuBar createMenuBar(String name)
	{
		Element def = manager.definition("menubar", name);
		if (def == null)
		{
			return null;
		}
		JMenuBar bar = new JMenuBar();
		for (Element menu : ActionManager.children(def))
		{
			bar.add(createMenu(menu));
		}
		return bar;
	}

	/** The named tool bar, or null when the actions file has none of that name. */
	public JToolBar createToolBar(String name)
	{
		Element def = manager.definition("toolbar", name);
		if (def == null)
		{
			return null;
		}
		JToolBar bar = new JToolBar(name);
		bar.setFloatable(false);
		for (Element e : ActionManager.children(def))
		{
			if (e.getTagName().equals("separator"))
			{
				bar.addSeparator();
			}
			else
			{
				JButton button = new JButton(manager.action(e.getAttribute("action")));
				button.setFocusable(false);
				button.setVerticalTextPosition(SwingConstants.BOTTOM);
				button.setHorizontalTextPosition(SwingConstants.CENTER);
				manager.getJComponents(ActionManager.MAIN_TOOLBAR_BUTTONS).add(button);
				bar.add(button);
			}
		}
		return bar;
	}

	private JMenu createMenu(Element def)
	{
		JMenu menu = new JMenu(def.getAttribute("label"));
		for (Element e : ActionManager.children(def))
		{
			if (e.getTagName().equals("separator"))
			{
				menu.addSeparator();
			}
			else if (e.getTagName().equals("menu"))
			{
				menu.add(createMenu(e));
			}
			else
			{
				JMenuItem item = new JMenuItem(manager.action(e.getAttribute("action")));
				manager.getJComponents(ActionManager.MENU_ITEMS).add(item);
				menu.add(item);
			}
		}
		return menu;
	}
}
