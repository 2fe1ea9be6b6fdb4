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
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JComboBox;
import javax.swing.JComponent;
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
 * The Web Crawler window (one for all tests) against a local site: the crawl job with its statistics, error tree,
 * generated scenario, Save As and replay; then the rules as the window shows them. Needs a display.
 */
public class PureCrawlerTest
{
	private static final int DOMAIN = 0;
	private static final int SERVER = 1;
	private static final int NONE = 2;

	private static CrawlerTestSite site;
	private static PureCrawler crawler;

	@BeforeClass
	public static void open() throws Exception
	{
		site = new CrawlerTestSite();
		crawler = edt(() -> new PureCrawler(false));
		edt(() -> show(crawler));
	}

	@AfterClass
	public static void close() throws Exception
	{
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

	@Test
	public void crawlsSiteThenGeneratesScenarioThatReplays() throws Exception
	{
		assertEquals("Running", start(site.url("/index.html").substring("http://".length()), SERVER, -1));
		waitForEnd();
		assertEquals("12", statusBar().get(3));

		StatisticsPanel stats = find(crawler, StatisticsPanel.class);
		tab(crawler, 1);
		int html = 0;
		for (String[] page : site.pages.values())
		{
			html += page[0].equals("text/html") ? page[2].length() : 0;
		}
		assertEquals(List.of("11", "7", "2", "0", "0", "2", "1"), edt(() -> texts(stats.countLabels)));
		assertEquals(List.of("" + (html + 8192) / 1024, "" + html / 1024, "5", "0", "0", "3"),
			edt(() -> texts(stats.sizeLabels)));
		assertEquals(List.of("9", "1", "1"), edt(() -> texts(stats.cacheLabels)));
		assertPie(stats.countPie, 7, 2, 0, 0, 2, 1);
		assertPie(stats.sizePie, html, 5120, 0, 0, 3072);
		assertPie(stats.cachePie, 9, 1, 1);

		ViewPanel view = find(crawler, ViewPanel.class);
		tab(crawler, 2);
		tab(view, 1);
		PureTreeTable errors = find(find(view, ErrorResourcesPanel.class), PureTreeTable.class);
		String missing = "  " + site.url("/missing.html") + " Not Found (404)";
		assertEquals(List.of(site.url("/index.html") + " OK (200)", missing, site.url("/b.html") + " OK (200)",
			missing), edt(() -> rows(errors, false)));

		Resource startPage = (Resource) view.getTree().getRoot();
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
		SwingUtilities.invokeLater(() -> run("save-as-command"));
		JFileChooser chooser = null;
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
		edt(() -> null);
		String out = RunnerTestSupport.run(() -> ScenarioRunner.execute(new String[] {plc.getPath()},
			Level.INFO_INT, Level.OFF_INT, false, null), 0);
		assertTrue(out, out.contains(" [ms], 14 OK, 0 failed, 0 timeout\nHTTP Session 0\tOk\n"));
	}

	/**
	 * Reference types: links (a) and image map links (area) are outgoing links, frames are neither links nor
	 * inlined but part of the tree, img, script and stylesheet link are inlined; a repeated link counts once.
	 * The dialog takes a page's outgoing arcs from among its incoming ones.
	 */
	@Test
	public void webTreeAndResourceDialogShowReferencesAndCacheability() throws Exception
	{
		start(site.url("/index.html"), SERVER, -1);
		waitForEnd();
		tab(crawler, 2);
		ViewPanel view = find(crawler, ViewPanel.class);
		tab(view, 0);
		PureTreeTable table = find(find(view, TreeViewPanel.class), PureTreeTable.class);
		assertEquals(List.of(webRow("", "/index.html", 1, 5, 3), webRow("  ", "/a.html", 1, 3, 2),
			webRow("    ", "/b.html", 1, 1, 0), webRow("    ", "/c.html", 1, 0, 0),
			webRow("  ", "/frames.html", 1, 0, 0), webRow("    ", "/left.html", 1, 0, 1),
			webRow("    ", "/right.html", 1, 0, 0), webRow("  ", "/missing.html", 2, 0, 0)),
			edt(() -> rows(table, true)));

		assertEquals(List.of(site.url("/a.html"), "" + site.pages.get("/a.html")[2].length(), "OK (200)", "1", "3",
			"Not cacheable", site.url("/a.png") + " 1024", site.url("/style.css") + " 1024"), info(table, "/a.html"));
		assertEquals("n/a", info(table, "/index.html").get(5));
		assertEquals("Private (browser cache only)", info(table, "/b.html").get(5));
		assertEquals("Cacheable", info(table, "/c.html").get(5));
	}

	/**
	 * Server: the start page's host and port; domain: any port of that address; none: any host. A depth stops
	 * that many links from the start page (inlined resources of a page count with it).
	 */
	@Test
	public void constraintAndDepthDecideWhatIsCrawledAndStopEndsACrawl() throws Exception
	{
		List<String> depth1 = List.of("/index.html", "  /a.html", "  /frames.html", "  /missing.html");
		List<String> all = List.of("/index.html", "  /a.html", "    /b.html", "    /c.html", "  /frames.html",
			"    /left.html", "    /right.html", "  /missing.html");
		List<String> domain = new ArrayList<>(all);
		domain.add("  " + site.url2("127.0.0.1", "/port.html"));
		List<String> none = new ArrayList<>(domain);
		none.add("  " + site.url2("localhost", "/other.html"));
		Object[][] cases = {{SERVER, 1, "8", depth1}, {SERVER, -1, "12", all}, {DOMAIN, -1, "13", domain},
			{NONE, -1, "14", none}};
		for (Object[] c : cases)
		{
			start(site.url("/index.html"), (Integer) c[0], (Integer) c[1]);
			waitForEnd();
			assertEquals("resources", c[2], statusBar().get(3));
			PureTreeTable table = find(find(crawler, TreeViewPanel.class), PureTreeTable.class);
			List<String> tree = new ArrayList<>();
			for (String row : edt(() -> rows(table, true)))
			{
				tree.add(row.replaceFirst("^( *\\S+).*", "$1").replace(site.url("/"), "/"));
			}
			assertEquals(c[3], tree);
		}

		assertEquals("Running", start(site.url("/slow.html"), SERVER, -1));
		edt(() ->
		{
			run("stop-crawler-command");
			return null;
		});
		assertFalse(edt(crawler::isCrawlerRunning));
		assertEquals(List.of("0/0", "Not running"), List.of(statusBar().get(1), statusBar().get(4)));
	}

	/** A web tree row: URL, size, incoming, outgoing and inlined. */
	private String webRow(String indent, String path, int in, int out, int inlined)
	{
		String[] page = site.pages.get(path);
		return indent + site.url(path) + " " + (page == null ? 17 : page[2].length()) + " " + in + " " + out + " "
			+ inlined;
	}

	/**
	 * Selects a page in the web tree, runs Properties, and returns the resource dialog's URL, length, response,
	 * incoming, outgoing and cacheability, then its inlined resources (URL and size).
	 */
	private static List<String> info(PureTreeTable table, String path) throws Exception
	{
		return edt(() ->
		{
			JTree tree = table.getTree();
			for (int row = 0; row < tree.getRowCount(); row++)
			{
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
			for (int i = 1; i < 12; i += 2)
			{
				values.add(texts.get(i));
			}
			ResourceTable inlined = find(panel, ResourceTable.class);
			for (int row = 0; row < inlined.getRowCount(); row++)
			{
				values.add(inlined.getModel().getValueAt(row, 1) + " " + inlined.getModel().getValueAt(row, 2));
			}
			return values;
		});
	}

	/** Sets the start URL, constraint and depth, runs Start Crawler, and returns the status then shown. */
	private static String start(String url, int constraint, int depth) throws Exception
	{
		return edt(() ->
		{
			SettingsPanel settings = crawler.getSettings();
			List<JTextField> fields = findAll(settings, JTextField.class);
			fields.get(0).setText(url);
			fields.get(1).setText("" + depth);
			find(settings, JComboBox.class).setSelectedIndex(constraint);
			run("start-crawler-command");
			return texts(find(crawler, StatusBar.class)).get(4);
		});
	}

	private static void waitForEnd() throws Exception
	{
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

	private static void tab(Container c, int index) throws Exception
	{
		edt(() ->
		{
			find(c, JTabbedPane.class).setSelectedIndex(index);
			crawler.validate();
			return null;
		});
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

	/** Paints a pie and checks that each legend entry's colour is drawn exactly when its figure is not 0. */
	private static void assertPie(PieChartPanel pie, int... figures) throws Exception
	{
		List<JLabel> legend = edt(() -> findAll(pie.chart.getLegend(), JLabel.class));
		assertEquals(figures.length, legend.size());
		Set<Integer> drawn = edt(() ->
		{
			JComponent area = pie.chart.getChartArea();
			BufferedImage image = new BufferedImage(area.getWidth(), area.getHeight(), BufferedImage.TYPE_INT_RGB);
			area.paint(image.getGraphics());
			Set<Integer> colours = new HashSet<>();
			for (int x = 0; x < image.getWidth(); x++)
			{
				for (int y = 0; y < image.getHeight(); y++)
				{
					colours.add(image.getRGB(x, y));
				}
			}
			return colours;
		});
		for (int i = 0; i < figures.length; i++)
		{
			BufferedImage swatch = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
			legend.get(i).getIcon().paintIcon(legend.get(i), swatch.getGraphics(), 0, 0);
			assertEquals(legend.get(i).getText(), figures[i] > 0, drawn.contains(swatch.getRGB(5, 5)));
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
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
}
