/* Stand-in for the PureIT Swing library (se.pureit): actions, menus, tool bars and key bindings read from XML. */
package se.pureit.swing.xmlactions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import se.pureit.swing.icons.StdIconFactory;
import se.pureit.swing.util.ActionCommand;

/**
 * Keeps the named Swing actions of a tool and runs each through the ActionCommand registered for its
 * name. A static command is always active; a context command is active while its receiver is the
 * current context or lies inside it (a receiver that is showing wins when several do). A context
 * command goes before the static one. An action is enabled while its active command is.
 * <p>
 * The actions file holds, under its root element, {@code <action name label tooltip icon/>}
 * definitions, {@code <menubar name>} with {@code <menu label>} elements of {@code <item action/>},
 * {@code <separator/>} and nested menus, {@code <toolbar name>} with {@code <button action/>} and
 * {@code <separator/>}, and {@code <keys name>} sets of {@code <key action stroke/>} (KeyStroke syntax).
 * <p>
 * Component groups (getJComponents): 1 the menu items and 3 the tool bar buttons made by the
 * UIFactory; 4 (sub tool bar buttons) has no members here.
 */
public class ActionManager
{
	static final int MENU_ITEMS = 1;
	static final int MAIN_TOOLBAR_BUTTONS = 3;

	private static final String ICON_NAME = "ActionManager.iconName";

	private final Map<String, NamedAction> actions = new HashMap<>();
	private final Map<String, Element> definitions = new HashMap<>();
	private final Map<Integer, List<AbstractButton>> components = new HashMap<>();
	private final UIFactory uiFactory = new UIFactory(this);
	private JComponent currentContext;

	/** @param name the tool's name (not used by the stand-in) */
	public ActionManager(String name)
	{
	}

	/** Reads the action, menu bar, tool bar and key set definitions of an actions file. */
	public void loadActions(URL url) throws IOException, SAXException, ParserConfigurationException
	{
		Document doc;
		try (InputStream in = url.openStream())
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		for (Element e : children(doc.getDocumentElement()))
		{
			if (e.getTagName().equals("action"))
			{
				Action action = action(e.getAttribute("name"));
				action.putValue(Action.NAME, e.getAttribute("label"));
				if (e.hasAttribute("tooltip"))
				{
					action.putValue(Action.SHORT_DESCRIPTION, e.getAttribute("tooltip"));
				}
				if (e.hasAttribute("icon"))
				{
					action.putValue(ICON_NAME, e.getAttribute("icon"));
				}
			}
			else
			{
				definitions.put(e.getTagName() + " " + e.getAttribute("name"), e);
			}
		}
	}

	/** Gives the actions of the named key set their accelerator keys; an unknown set is ignored. */
	public void createKeyBindings(String setName)
	{
		Element set = definition("keys", setName);
		if (set == null)
		{
			return;
		}
		for (Element key : children(set))
		{
			action(key.getAttribute("action")).putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(key.getAttribute("stroke")));
		}
	}

	/** The components of a group (1 menu items, 3 main tool bar buttons, 4 sub tool bar buttons). */
	public List<AbstractButton> getJComponents(int group)
	{
		return components.computeIfAbsent(group, g -> new ArrayList<>());
	}

	/**
	 * Gives the buttons and menu items their action's icon in the given size
	 * (StdIconFactory sizes: 1 large, 2 small).
	 */
	public void setJComponentProperties(List<AbstractButton> group, int size)
	{
		for (AbstractButton button : group)
		{
			Object iconName = button.getAction().getValue(ICON_NAME);
			if (iconName != null)
			{
				button.setIcon(StdIconFactory.getIconFromCollection((String) iconName, size));
			}
		}
	}

	/** The action of that name, or null when neither the actions file nor a command names it. */
	public Action getAction(String actionName)
	{
		return actions.get(actionName);
	}

	/** Registers a command that is active whatever the current context. */
	public void addStaticActionCommand(ActionCommand command)
	{
		NamedAction action = action(command.getCommandName());
		action.staticCommand = command;
		listen(command, action);
	}

	/** Registers a command that is active while its receiver is, or is inside, the current context. */
	public void addActionCommand(ActionCommand command)
	{
		NamedAction action = action(command.getCommandName());
		action.contextCommands.add(command);
		listen(command, action);
	}

	public UIFactory getUIFactory()
	{
		return uiFactory;
	}

	/** Sets the component whose context commands are active, and updates the actions' enabled state. */
	public void setCurrentContext(JComponent context)
	{
		currentContext = context;
		for (NamedAction action : actions.values())
		{
			action.refresh();
		}
	}

	/** The action of that name, made (labelled with the name) when nothing defined it yet. */
	NamedAction action(String actionName)
	{
		return actions.computeIfAbsent(actionName, NamedAction::new);
	}

	/** The definition element with that tag and name, or null. */
	Element definition(String tag, String defName)
	{
		return definitions.get(tag + " " + defName);
	}

	static List<Element> children(Element parent)
	{
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				list.add((Element) n);
			}
		}
		return list;
	}

	private void listen(ActionCommand command, NamedAction action)
	{
		command.addPropertyChangeListener(e -> action.refresh());
		action.refresh();
	}

	/** A named action that runs its active command. */
	class NamedAction extends AbstractAction
	{
		private final List<ActionCommand> contextCommands = new ArrayList<>();
		private ActionCommand staticCommand;

		NamedAction(String actionName)
		{
			super(actionName);
			setEnabled(false);
		}

		/** The matching context command (the receiver equal to the context first, then a showing one), else the static one. */
		ActionCommand activeCommand()
		{
			ActionCommand found = null;
			for (ActionCommand command : contextCommands)
			{
				Object receiver = command.getReceiver();
				if (receiver == currentContext)
				{
					return command;
				}
				if (currentContext != null && receiver instanceof Component
						&& SwingUtilities.isDescendingFrom((Component) receiver, currentContext)
						&& (found == null || ((Component) receiver).isShowing()))
				{
					found = command;
				}
			}
			return found != null ? found : staticCommand;
		}

		void refresh()
		{
			ActionCommand command = activeCommand();
			setEnabled(command != null && command.isEnabled());
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			ActionCommand command = activeCommand();
			if (command != null && command.isEnabled())
			{
				command.execute();
			}
		}
	}
}
