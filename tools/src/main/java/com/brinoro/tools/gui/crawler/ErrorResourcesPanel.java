/*
 * Shows crawled resources that ended in the error state as a two-column tree table of URL and HTTP
 * response, grouped under the pages that link to them. jobStarted clears the tree and starts a
 * ten-second timer. On each tick, and each time the panel is added to a visible hierarchy, update
 * walks the shared Web while holding its lock. It keeps error resources whose protocol the current
 * settings allow and merges them into the tree model. The timer stops itself on the first tick
 * after the crawler reports it is no longer running, and selecting a row asks the main application
 * to show that resource.
 */
package com.brinoro.tools.gui.crawler;

import com.ideit.net.http.HttpStatus;
import com.ideit.swing.web.ResourceIconFactory;
import com.ideit.web.Reference;
import com.ideit.web.Resource;
import com.ideit.web.ResourceHttpMetaData;
import com.ideit.web.Web;
import com.ideit.web.WebConstraint;
import com.ideit.web.WebHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.pureit.swing.treetable.AbstractTreeTableModel;
import se.pureit.swing.treetable.PureTreeTable;
import se.pureit.swing.treetable.TreeTableModel;
import se.pureit.swing.util.ActionCommand;

class ErrorResourcesPanel extends JPanel
{
	private WebHandler webHandler;
	private PureCrawler mainApp;
	private Timer timer;
	/**
	 * Tracked by the ancestor listener; while false, timer ticks skip the scan but still check
	 * whether to stop.
	 */
	private boolean isVisible;

	private ErrorTreeTable errorTree;
	private ActionCommand infoAction;


	ErrorResourcesPanel(WebHandler webHandler, PureCrawler mainApp)
	{
		this.webHandler = webHandler;
		this.mainApp = mainApp;
		initGUI();
	}


	/**
	 * Clears first because updates merge into the existing tree rather than replacing it.
	 */
	void jobStarted()
	{
		errorTree.clear();
		timer.start();
	}

	void update()
	{
		if (isVisible) {
			Web web = webHandler.getWeb();
			// The lock on the Web object is held for the whole iteration and tree merge, so other
			// code that locks the same object cannot change it mid-scan.
			synchronized (web) {
				Iterator iterator = web.iterator();
				SettingsPanel settings = mainApp.getSettings();
				WebConstraint wc = settings.getConstraint();

				update(iterator, wc);
			}
		}

		if (!(mainApp.isCrawlerRunning())) {
			timer.stop();
		}
	}

	private void initGUI()
	{
		this.setLayout(new BorderLayout());

		errorTree = new ErrorTreeTable();
		this.add(errorTree, BorderLayout.CENTER);

		// Registered with the main application's action manager under a command name, and enabled
		// only while a row is selected.
		infoAction = new ActionCommand(this, "object-properties-command")
		{
			@Override
			public void execute()
			{
				ErrorResourcesPanel.this.showResource(true);
			}
		};
		mainApp.getActionManager().addActionCommand(infoAction);

		// Fires every 10000 ms, that is every ten seconds, on the Swing event thread.
		timer = new Timer(10000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ErrorResourcesPanel.this.update();
			}
		});

		addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent e)
			{
				// Refreshes immediately on becoming visible, so a panel shown after the crawl has
				// stopped still gets filled once.
				isVisible = true;
				ErrorResourcesPanel.this.update();
			}

			@Override
			public void ancestorMoved(AncestorEvent e)
			{
			}

			@Override
			public void ancestorRemoved(AncestorEvent e)
			{
				isVisible = false;
			}
		});
	}

	private void showResource(boolean showAlways)
	{
		Resource r = errorTree.getSelectedResource();
		if (r != null) {
			mainApp.showResourceInfo(r, showAlways);
		}
	}

	/**
	 * Collects matches first, hands them to the tree in one batch, then re-evaluates the action
	 * state after the merge.
	 */
	void update(Iterator iterator, WebConstraint constraint)
	{
		Resource resource = null;
		ArrayList errorResources = new ArrayList();

		while (iterator.hasNext()) {
			resource = (Resource)iterator.next();

			// States 0 and 1 are skipped before the protocol check; the rest must also pass the
			// constraint's protocol filter.
			if (resource.getState() != 0
					&& resource.getState() != 1) {
				if (!constraint.allowProtocol(resource.getUrl().getProtocol()))
					continue;

				// only resources in the error state are listed
				if (resource.getState() == 3) {
					errorResources.add(resource);
				}
			}
		}

		errorTree.updateTree(errorResources.iterator());
		enableControls();
	}

	public void enableControls()
	{
		Resource r = errorTree.getSelectedResource();
		infoAction.setEnabled(r != null);
	}

	static String getResonseStatusString(int code)
	{
		// Example: code 404 produces the status text for 404 followed by " (404)".
		String resp = HttpStatus.getStatusText(code);
		return resp + " (" + code + ")";
	}


	class ErrorTreeTable extends JPanel
	{
		/**
		 * The root node is hidden in the tree; its children are referring pages or unlinked error
		 * resources.
		 */
		private ResourceTreeTableModel model = new ResourceTreeTableModel(new DefaultMutableTreeNode("root"));
		private PureTreeTable treeTable = new PureTreeTable(model);

		ErrorTreeTable()
		{
			treeTable.setResizeColumn(0);

			JTree tree = treeTable.getTree();
			tree.setShowsRootHandles(true);
			tree.setRootVisible(false);
			tree.setCellRenderer(new ErrorTreeCellRenderer());

			TreeSelectionModel selectModel = tree.getSelectionModel();
			// Single selection keeps getSelectedResource unambiguous.
			selectModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			selectModel.addTreeSelectionListener(new TreeSelectionListener() {
				@Override
				public void valueChanged(TreeSelectionEvent e)
				{
					// Passes false on every selection change, while the info action passes true.
					ErrorResourcesPanel.this.showResource(false);
					ErrorResourcesPanel.this.enableControls();
				}
			});

			JScrollPane sp = new JScrollPane();
			sp.setPreferredSize(new Dimension(300, 300));
			sp.getViewport().add(treeTable);

			setLayout(new BorderLayout());
			add(BorderLayout.CENTER, sp);
		}

		void clear()
		{
			model.clear();
		}

		/**
		 * Returns the selected node's user object, which may be a referring page at the top level
		 * rather than an error resource itself. Returns null when nothing is selected.
		 */
		Resource getSelectedResource()
		{
			if (treeTable.getTree().getSelectionCount() > 0) {
				TreePath selPath = treeTable.getTree().getSelectionPath();
				if (selPath != null) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode)selPath.getLastPathComponent();
					return (Resource)child.getUserObject();
				}
			}

			return null;
		}

		void updateTree(Iterator it)
		{
			// Expands the root path before adding nodes so the top level shows.
			treeTable.getTree().expandPath(new TreePath(model.getRoot()));
			model.addNodes(it);
		}


		class ResourceTreeTableModel extends AbstractTreeTableModel
		{
			/**
			 * Column 0 is declared as TreeTableModel so the tree itself renders there; column 1 is
			 * a plain string.
			 */
			private String[] cNames = { "URL", "Response" };
			private Class[] cTypes = { TreeTableModel.class, String.class };

			private DefaultMutableTreeNode root;

			ResourceTreeTableModel(DefaultMutableTreeNode root)
			{
				super(root);
				this.root = root;
			}

			/**
			 * Removes every child and fires one structure change from the root so the view drops
			 * all rows.
			 */
			void clear()
			{
				root.removeAllChildren();

				TreeNode[] path = root.getPath();
				fireTreeStructureChanged(this, path, null, null);
			}

			@Override
			public int getChildCount(Object node)
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)node;
				return treeNode.getChildCount();
			}

			@Override
			public Object getChild(Object node, int i)
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)node;
				return treeNode.getChildAt(i);
			}

			@Override
			public boolean isLeaf(Object node)
			{
				return ((DefaultMutableTreeNode)node).isLeaf();
			}

			@Override
			public int getColumnCount()
			{
				return cNames.length;
			}

			@Override
			public String getColumnName(int indx)
			{
				return cNames[indx];
			}

			@Override
			public Class getColumnClass(int indx)
			{
				return cTypes[indx];
			}

			@Override
			public Object getValueAt(Object node, int column)
			{
				// The hidden root has no resource attached, so it yields no cell values.
				if (node == root)
					return null;

				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)node;
				Resource res = (Resource)treeNode.getUserObject();

				if (column == 0) {
					return res.toString();
				}
				else if (column == 1) {
					ResourceHttpMetaData meta = res.getHttpMetaData();
					return getResonseStatusString(meta.getHttpResponseCode());
				}

				return null;
			}


			/**
			 * Places each error resource with no incoming links directly under the root. Otherwise
			 * it goes under a top-level node for each referring page, creating that node when
			 * absent. Example: an error page E linked from A and B gives root → A → E and root → B
			 * → E. Lookups by toString keep repeated calls from duplicating nodes, and one
			 * structure-changed event is fired after the whole batch.
			 */
			void addNodes(Iterator it)
			{
				while (it.hasNext()) {

					Resource resource = (Resource)it.next();
					int[] inIndices = resource.getInArcIndices();

					if (inIndices.length == 0 && getChild(root, resource) == null) {
						// error page not linked with any other page
						addNode(root, resource);
					}

					for (int i=0; i<inIndices.length; ++i) {
						Reference ref = (Reference)resource.getArc(inIndices[i]);
						Resource originResource = ref.getOriginResource();

						// get node for parent resource
						DefaultMutableTreeNode resNode = getChild(root, originResource);
						if (resNode == null) {
							resNode = addNode(root, originResource);
						}

						// get node for child resource
						DefaultMutableTreeNode resSubNode = getChild(resNode, resource);
						if (resSubNode == null) {
							resSubNode = addNode(resNode, resource);
						}
					}
				}

				TreeNode[] path = root.getPath();
				fireTreeStructureChanged(this, path, null, null);
			}

			/**
			 * Appends without firing an event; callers rely on addNodes firing once at the end.
			 */
			DefaultMutableTreeNode addNode(DefaultMutableTreeNode parentNode, Resource resource)
			{
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(resource);
				parentNode.add(node);

				parentNode.getPath();
				int[] index = { parentNode.getIndex(node) };

				return node;
			}

			/**
			 * Does a linear scan of direct children, matching by the resource's string form rather
			 * than object identity, so two Resource objects with the same text count as one node.
			 */
			DefaultMutableTreeNode getChild(DefaultMutableTreeNode parent, Resource childResource)
			{
				String id = childResource.toString();

				int count = parent.getChildCount();
				for (int i=0; i<count; ++i) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode)parent.getChildAt(i);
					Resource res = (Resource)child.getUserObject();
					if (id.equals(res.toString())) {
						return child;
					}
				}

				return null;
			}

		}

		class ErrorTreeCellRenderer extends DefaultTreeCellRenderer
		{
			public ErrorTreeCellRenderer()
			{
			}

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus)
			{
				// Keeps the default label and selection styling, replacing only the icon when the
				// factory returns one.
				Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

				if (value instanceof DefaultMutableTreeNode) {

					Object userObj = (((DefaultMutableTreeNode)value).getUserObject());
					if (userObj instanceof Resource) {

						Icon icon = ResourceIconFactory.getResourceIcon((Resource)userObj);
						if (icon != null)
							setIcon(icon);
					}
				}

				return comp;
			}

		}

	}


}
