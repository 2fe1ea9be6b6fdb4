package com.brinoro.tools.gui.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskParameter;
import com.brinoro.task.model.gui.scenariotree.ScenarioTree;
import com.brinoro.tools.runner.RunnerTestSupport;
import com.brinoro.tools.runner.ScenarioRunner;
import com.ideit.web.Resource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pureit.swing.treetable.PureTreeTable;
import se.pureit.swing.treetable.TreeTableModel;

/**
 * The Web Crawler window (one for all tests) and one crawl of a local site, from which each job reads: the status
 * bar, the statistics, the web and error trees, the resource dialog, the generated scenario with Save As and
 * replay; then Stop Crawler. Needs a display.
 */
public class PureCrawlerTest
{
	private static CrawlerTestSite site;
	private static PureCrawler crawler;
	/**
	 * The status shown just after Start Crawler of the first crawl, read by one test only.
	 */
	private static String started;

	@BeforeClass
	public static void open() throws Exception
	{
		site = new CrawlerTestSite();
		crawler = edt(() -> new PureCrawler(false));
		edt(() -> show(crawler));
		// One crawl for all tests; a test that crawls again ends by crawling the site once more.
		crawl();
	}

	@AfterClass
	public static void close() throws Exception
	{
		// Disposing every window also closes dialogs the tests left open.
		edt(() ->
		{
			crawler.quit(false);
			for (Window w : Window.getWindows())
			{
				w.dispose();
			}
			return null;
		});
		site.stop();
	}

	/** Crawls the site from its start page, given without http://, within its server to any depth (the defaults). */
	private static void crawl() throws Exception
	{
		// The URL without its scheme checks that the crawler adds it.
		started = start(site.url("/index.html").substring("http://".length()));
		waitForEnd();
	}

	@Test
	public void crawlCountsResourcesInStatusBar() throws Exception
	{
		assertEquals("Running", started);
		// 12: the seven pages, missing.html, and style.css, script.js, img.png and a.png; the
		// javascript: URL does not count.
		assertEquals("12", statusBar().get(3));
	}

	@Test
	public void statisticsTabCountsTypesSizesAndCacheability() throws Exception
	{
		StatisticsPanel stats = find(crawler, StatisticsPanel.class);
		tab(crawler, 1);
		int html = 0;
		for (String[] page : site.pages.values())
		{
			// Sums only HTML pages the site serves; missing.html is not in the map.
			html += page[0].equals("text/html") ? page[2].length() : 0;
		}
		assertEquals(List.of("11", "7", "2", "0", "0", "2", "1"), edt(() -> texts(stats.countLabels)));
		// Sizes are in whole KB: HTML plus the 8192 non-HTML bytes, then HTML alone, each divided
		// by 1024.
		assertEquals(List.of("" + (html + 8192) / 1024, "" + html / 1024, "5", "0", "0", "3"),
			edt(() -> texts(stats.sizeLabels)));
		assertEquals(List.of("9", "1", "1"), edt(() -> texts(stats.cacheLabels)));
	}

	/**
	 * Reference types: links (a) and image map links (area) are outgoing links, frames are neither links nor
	 * inlined but part of the tree, img, script and stylesheet link are inlined; a repeated link counts once.
	 */
	@Test
	public void viewTabShowsWebTreeAndErrorTree() throws Exception
	{
		PureTreeTable table = webTree();
		// index.html links out to a.html, frames.html and missing.html (3) and inlines the
		// stylesheet, script and image (3); a.html's two b.html links count once, so 3 out;
		// missing.html has 2 incoming, from index.html and b.html.
		assertEquals(List.of(webRow("", "/index.html", 1, 3, 3), webRow("  ", "/a.html", 1, 3, 2),
			webRow("    ", "/b.html", 1, 1, 0), webRow("    ", "/c.html", 1, 0, 0),
			webRow("  ", "/frames.html", 1, 0, 0), webRow("    ", "/left.html", 1, 0, 1),
			webRow("    ", "/right.html", 1, 0, 0), webRow("  ", "/missing.html", 2, 0, 0)),
			edt(() -> rows(table, true)));

		ViewPanel view = find(crawler, ViewPanel.class);
		tab(view, 1);
		PureTreeTable errors = find(find(view, ErrorResourcesPanel.class), PureTreeTable.class);
		String missing = "  " + site.url("/missing.html") + " Not Found (404)";
		// A page with a failing reference is listed with its own status, the failing page below
		// it.
		assertEquals(List.of(site.url("/index.html") + " OK (200)", missing, site.url("/b.html") + " OK (200)",
			missing), edt(() -> rows(errors, false)));
	}

	/** The dialog takes a page's outgoing arcs from among its incoming ones. */
	@Test
	public void resourceDialogShowsReferencesOfSelectedPage() throws Exception
	{
		// a.html: its length, 1 incoming from index.html, 3 outgoing, then its two inlined
		// resources.
		assertEquals(List.of(site.url("/a.html"), "" + site.pages.get("/a.html")[2].length(), "OK (200)", "1", "3",
			site.url("/a.png") + " 1024", site.url("/style.css") + " 1024"), info(webTree(), "/a.html"));
		// a page without inlined resources leaves no row of the last one selected
		edt(() ->
		{
			// Selects a.html's second inlined row so the check below sees whether it outlives the
			// change to c.html.
			inlined().setRowSelectionInterval(1, 1);
			return null;
		});
		// Five values and no inlined rows.
		assertEquals(5, info(webTree(), "/c.html").size());
		assertEquals(-1, (int) edt(() -> inlined().getSelectedRow()));
	}

	/** A start URL with its scheme in capitals; a start page that fails is listed once at each update. */
	@Test
	public void failedStartPageIsListedOnceInErrorTree() throws Exception
	{
		try
		{
			assertEquals("Running", start("HTTP" + site.url("/missing.html").substring(4)));
			waitForEnd();
			ViewPanel view = find(crawler, ViewPanel.class);
			tab(crawler, 2);
			tab(view, 1);
			ErrorResourcesPanel panel = find(view, ErrorResourcesPanel.class);
			edt(() ->
			{
				// Updating twice must not list the failed start page twice.
				panel.update();
				panel.update();
				return null;
			});
			assertEquals(List.of(site.url("/missing.html") + " Not Found (404)"),
				edt(() -> rows(find(panel, PureTreeTable.class), false)));
		}
		finally
		{
			crawl(); // the other tests read the site's crawl
		}
	}

	@Test
	public void generatesScenarioOfPageThenSavesAsAndReplays() throws Exception
	{
		Resource startPage = (Resource) find(crawler, ViewPanel.class).getTree().getRoot();
		edt(() ->
		{
			crawler.generateTasks(List.of(startPage), true, 5);
			return null;
		});
		AbstractInfoNode scenario = (AbstractInfoNode) ((AbstractInfoNode) edt(() ->
			find(crawler, ScenarioTree.class).getTreeModel().getRoot())).getChildAt(0);
		assertEquals("HTTP Session 0", scenario.toString());
		List<String> sequences = new ArrayList<>();
		for (int i = 0; i < scenario.getChildCount(); i++)
		{
			AbstractInfoNode sequence = (AbstractInfoNode) scenario.getChildAt(i);
			StringBuilder s = new StringBuilder(sequence.toString() + ":");
			for (int j = 0; j < sequence.getChildCount(); j++)
			{
				for (Object p : ((TaskNode) sequence.getChildAt(j)).getTaskParameters())
				{
					TaskParameter param = (TaskParameter) p;
					Object value = param.getValue();
					// URLs are shown relative to the site, and a response code only when it is not
					// 200.
					s.append(param.getName().equals("URL") ? " " + value.toString().replace(site.url("/"), "/")
						: param.getName().equals("ResponseCode") && !value.equals(200) ? "=" + value : "");
				}
			}
			sequences.add(s.toString());
		}
		assertEquals(List.of("/index.html: /index.html /style.css /script.js /img.png",
			"/a.html: /a.html /a.png /style.css", "/frames.html: /frames.html /left.html /img.png /right.html",
			"/missing.html: /missing.html=404", "/b.html: /b.html", "/c.html: /c.html"), sequences);

		File plc = new File(Files.createTempDirectory("crawl").toFile(), "site.plc");
		plc.deleteOnExit();
		plc.getParentFile().deleteOnExit();
		// invokeLater, not edt(): Save As blocks in a modal file chooser, so waiting for it here
		// would never end.
		SwingUtilities.invokeLater(() -> run("save-as-command"));
		JFileChooser chooser = null;
		// Waits up to 500 × 20 ms = 10 s for the chooser to show.
		for (int i = 0; chooser == null && i < 500; i++)
		{
			Thread.sleep(20);
			chooser = edt(() -> showing(JFileChooser.class));
		}
		JFileChooser saveAs = chooser;
		edt(() ->
		{
			saveAs.setSelectedFile(plc);
			saveAs.approveSelection();
			return null;
		});
		// An empty call on the event thread returns only after the save queued before it has
		// finished.
		edt(() -> null);
		String out = RunnerTestSupport.run(() -> ScenarioRunner.execute(new String[] {plc.getPath()},
			Level.INFO_INT, Level.OFF_INT, false, null), 0);
		// 14 OK: one task per URL of the six sequences, 4 + 3 + 4 + 1 + 1 + 1.
		assertTrue(out, out.contains(" [ms], 14 OK, 0 failed, 0 timeout\nHTTP Session 0\tOk\n"));
	}

	@Test
	public void stopCrawlerEndsACrawl() throws Exception
	{
		// /slow.html answers after two seconds, so the crawl is still running when stopped.
		assertEquals("Running", start(site.url("/slow.html")));
		edt(() ->
		{
			run("stop-crawler-command");
			return null;
		});
		assertFalse(edt(crawler::isCrawlerRunning));
		assertEquals(List.of("0/0", "Not running"), List.of(statusBar().get(1), statusBar().get(4)));
		crawl(); // the other tests read the site's crawl
	}

	/** A web tree row: URL, size, incoming, outgoing and inlined. */
	private String webRow(String indent, String path, int in, int out, int inlined)
	{
		String[] page = site.pages.get(path);
		// 17 is the length of the page served for paths the site does not hold.
		return indent + site.url(path) + " " + (page == null ? 17 : page[2].length()) + " " + in + " " + out + " "
			+ inlined;
	}

	/**
	 * Selects a page in the web tree, runs Properties, and returns the resource dialog's URL, length, response,
	 * incoming and outgoing, then its inlined resources (URL and size).
	 */
	private static List<String> info(PureTreeTable table, String path) throws Exception
	{
		return edt(() ->
		{
			JTree tree = table.getTree();
			for (int row = 0; row < tree.getRowCount(); row++)
			{
				// getRowCount is read again each time, so rows shown by an expansion are expanded
				// too.
				tree.expandRow(row);
			}
			for (int row = 0; row < tree.getRowCount(); row++)
			{
				if (tree.getPathForRow(row).getLastPathComponent().toString().equals(site.url(path)))
				{
					tree.setSelectionRow(row);
				}
			}
			run("object-properties-command");
			ResourceInfoPanel panel = showing(ResourceInfoPanel.class);
			List<String> values = new ArrayList<>();
			List<String> texts = texts(findAll(panel, JLabel.class).toArray(new JLabel[0]));
			// The labels alternate caption and value; odd indices 1 to 9 are the five values.
			for (int i = 1; i < 10; i += 2)
			{
				values.add(texts.get(i));
			}
			ResourceTable inlined = find(panel, ResourceTable.class);
			for (int row = 0; row < inlined.getRowCount(); row++)
			{
				// Columns 1 and 2 hold the URL and the size.
				values.add(inlined.getModel().getValueAt(row, 1) + " " + inlined.getModel().getValueAt(row, 2));
			}
			return values;
		});
	}

	/** The inlined resources table of the showing resource dialog. */
	private static ResourceTable inlined()
	{
		return find(showing(ResourceInfoPanel.class), ResourceTable.class);
	}

	/** Sets the start URL, runs Start Crawler, and returns the status then shown. */
	private static String start(String url) throws Exception
	{
		return edt(() ->
		{
			find(crawler.getSettings(), JTextField.class).setText(url);
			run("start-crawler-command");
			return texts(find(crawler, StatusBar.class)).get(4);
		});
	}

	private static void waitForEnd() throws Exception
	{
		// Gives the crawl up to 1000 × 20 ms = 20 s.
		for (int i = 0; edt(crawler::isCrawlerRunning); i++)
		{
			assertTrue("the crawl does not end", i < 1000);
			Thread.sleep(20);
		}
		assertEquals("Not running", statusBar().get(4));
	}

	/** The status bar's texts: queue label, queue, resources label, resources, status. */
	private static List<String> statusBar() throws Exception
	{
		return edt(() -> texts(find(crawler, StatusBar.class)));
	}

	/** Runs a command of the window's action manager, as its menu item or button does. */
	private static void run(String command)
	{
		crawler.getActionManager().getAction(command).actionPerformed(
			new ActionEvent(crawler, ActionEvent.ACTION_PERFORMED, command));
	}

	/** Selects a tab, afresh when it shows already: the action manager's context follows the change. */
	private static void tab(Container c, int index) throws Exception
	{
		edt(() ->
		{
			JTabbedPane tabs = find(c, JTabbedPane.class);
			// Selecting -1 first makes a change even when the tab already shows.
			tabs.setSelectedIndex(-1);
			tabs.setSelectedIndex(index);
			crawler.validate();
			return null;
		});
	}

	/** The view tab's web tree table, showing. */
	private static PureTreeTable webTree() throws Exception
	{
		tab(crawler, 2);
		ViewPanel view = find(crawler, ViewPanel.class);
		tab(view, 0);
		return find(find(view, TreeViewPanel.class), PureTreeTable.class);
	}

	/**
	 * The rows of a tree table under its root (with the root when withRoot), depth first: indentation, the node,
	 * then its values in the other columns.
	 */
	private static List<String> rows(PureTreeTable table, boolean withRoot)
	{
		TreeTableModel model = (TreeTableModel) table.getTree().getModel();
		List<String> rows = new ArrayList<>();
		Object root = model.getRoot();
		if (withRoot)
		{
			addRows(model, root, "", rows);
		}
		else
		{
			for (int i = 0; i < model.getChildCount(root); i++)
			{
				addRows(model, model.getChild(root, i), "", rows);
			}
		}
		return rows;
	}

	private static void addRows(TreeTableModel model, Object node, String indent, List<String> rows)
	{
		StringBuilder row = new StringBuilder(indent + node);
		for (int c = 1; c < model.getColumnCount(); c++)
		{
			row.append(" " + model.getValueAt(node, c));
		}
		rows.add(row.toString());
		for (int i = 0; i < model.getChildCount(node); i++)
		{
			addRows(model, model.getChild(node, i), indent + "  ", rows);
		}
	}

	private static Object show(PureCrawler frame)
	{
		frame.setVisible(true);
		return null;
	}

	/** The first component of a type in a showing window, or null. */
	private static <T> T showing(Class<T> type)
	{
		for (Window w : Window.getWindows())
		{
			// Hidden and disposed windows are skipped, so a closed dialog is not found again.
			T found = w.isShowing() ? find(w, type) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static List<String> texts(JLabel[] labels)
	{
		List<String> texts = new ArrayList<>();
		for (JLabel label : labels)
		{
			// Label arrays of the statistics panel may hold nulls, which are left out.
			if (label != null)
			{
				texts.add(label.getText());
			}
		}
		return texts;
	}

	private static List<String> texts(Container c)
	{
		return texts(findAll(c, JLabel.class).toArray(new JLabel[0]));
	}

	private static <T> T find(Component c, Class<T> type)
	{
		List<T> all = findAll(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/** The components of a type in c and below, depth first. */
	private static <T> List<T> findAll(Component c, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		if (type.isInstance(c))
		{
			found.add(type.cast(c));
		}
		if (c instanceof Container)
		{
			for (Component child : ((Container) c).getComponents())
			{
				found.addAll(findAll(child, type));
			}
		}
		return found;
	}

	/** Runs the call on the event thread and returns its result. */
	private static <T> T edt(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		// Must not be called on the event thread; an exception of the call comes back wrapped by
		// get().
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
}
