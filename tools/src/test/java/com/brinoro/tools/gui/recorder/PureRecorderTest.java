package com.brinoro.tools.gui.recorder;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskParameter;
import com.brinoro.task.model.gui.scenariotree.ScenarioTree;
import com.brinoro.task.tasks.newhttp.HttpGetTask;
import com.brinoro.tools.gui.LoadSaveHandler;
import com.brinoro.tools.gui.PropertiesPanel;
import com.brinoro.tools.gui.ToolScenarioTreeControl;
import com.brinoro.tools.gui.UserProperties;
import com.brinoro.tools.httpproxy.ProxyConfig;
import com.brinoro.tools.runner.RunnerTestSupport;
import com.brinoro.tools.runner.ScenarioRunner;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Test;

import se.pureit.swing.console.Console;
import se.pureit.swing.console.ConsoleControlPanel;
import se.pureit.swing.plaf.LFPanel;
import se.pureit.util.PureProperties;
import se.pureit.util.i18n.I18N;

/**
 * The HTTP Recorder jobs through a recorder window (not the main one): requests of each kind sent by a
 * real client through the proxy become tasks; a recording is saved, replayed by the runner, loaded and
 * imported; and the checks that keep the proxy from starting.
 */
public class PureRecorderTest
{
	/** The recorder window, with its scenario model in reach. */
	static class Rec extends PureRecorder
	{
		Rec()
		{
			// false opens a recorder window, not the main one, whose closing would end the VM.
			super(false);
		}

		ScenarioModel model()
		{
			return scenarioModel;
		}
	}

	private Rec rec;
	private int port;
	private RunnerTestSupport server;
	private HttpServer images;

	@After
	public void close() throws Exception
	{
		if (rec != null)
		{
			// The window is closed on the event thread; the servers are stopped after it.
			onEdt(() ->
			{
				rec.quit(false);
				rec.dispose();
				return null;
			});
		}
		if (server != null)
		{
			server.stop();
		}
		if (images != null)
		{
			images.stop(0);
		}
	}

	@Test
	public void recordsEachRequestKindThroughTheProxy() throws Exception
	{
		server = new RunnerTestSupport();
		images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", ex ->
		{
			ex.getResponseHeaders().add("Content-Type", "image/png");
			// Length -1 sends no body; only the image/png type matters, which the recorder
			// ignores.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		images.start();
		recorder(20, 2);
		assertEquals("true false " + status("not_running"), state());
		// With the proxy port held by another socket, starting must fail and leave the proxy
		// stopped.
		try (ServerSocket busy = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
		{
			assertFalse(onEdt(rec::startProxyServer));
		}
		onEdt(() -> run("start-proxy-command"));
		assertEquals("false true " + status("running"), state());
		assertTrue(listening(true));

		String u = server.url("");
		// Recorded as base64 "AAEC/w==" for the file part and as hex "000102ff" for the binary
		// body.
		byte[] bin = { 0, 1, 2, (byte) 0xff };
		ByteArrayOutputStream upload = new ByteArrayOutputStream();
		upload.write(("--XyZ\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nv\r\n--XyZ\r\nContent-Disposition: "
			+ "form-data; name=\"file\"; filename=\"up.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
		upload.write(bin);
		upload.write("\r\n--XyZ--\r\n".getBytes());
		String soap = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
			+ "<m:GetPrice xmlns:m=\"urn:shop\"><m:Item>Apple</m:Item></m:GetPrice></s:Body></s:Envelope>";
		// The recorded parameters are decoded: q=a+b becomes "a b".
		send(u + "/shop/list?cat=1&q=a+b", null);
		// x%26y is recorded decoded, as x&y.
		send(u + "/login", "user=bob&pw=x%26y".getBytes(), "Content-Type", "application/x-www-form-urlencoded");
		send(u + "/upload", upload.toByteArray(), "Content-Type", "multipart/form-data; boundary=XyZ");
		send(u + "/text", "hello text".getBytes(), "Content-Type", "text/plain");
		send(u + "/bin", bin, "Content-Type", "application/octet-stream");
		send(u + "/soap", soap.getBytes(), "Content-Type", "text/xml", "SOAPAction", "\"urn:GetPrice\"");
		Thread.sleep(2500); // longer than the idle time: a new sequence
		send(u + "/after", null);
		send("http://127.0.0.1:" + images.getAddress().getPort() + "/logo.png", null); // ignored type
		// The proxy answers /brinoro itself; the request is not recorded.
		assertTrue(send("http://127.0.0.1:" + port + "/brinoro", null).contains("Welcome to BrinoRo HTTP Recorder"));
		onEdt(() -> run("stop-proxy-command"));
		assertEquals("true false " + status("not_running"), state());
		assertFalse(listening(false));

		// The first task sets the client's User-Agent, which HttpURLConnection sends as Java/ and
		// the VM version; a sequence is named after its first request, a SOAP task after its
		// operation.
		assertEquals("HTTP Session 0\n"
			+ " HttpInitTask HttpInitTask UserAgent=Java/" + System.getProperty("java.version") + "\n"
			+ " /shop/list\n"
			+ "  /shop/list HttpGetTask URL=U/shop/list ResponseCode=200 RequestParameters=cat=1&q=a b\n"
			+ "  /login HttpPostTask URL=U/login ResponseCode=200 RequestParameters=user=bob&pw=x&y\n"
			+ "  /upload HttpPostFileTask URL=U/upload ResponseCode=200 RequestParameters=field=v InputName=file"
			+ " InputFileName=up.bin InputContentType=application/octet-stream Content=AAEC/w==\n"
			+ "  /text HttpPostContentTask URL=U/text ResponseCode=200 ContentType=text/plain Content=hello text\n"
			+ "  /bin HttpPostBinaryContentTask URL=U/bin ResponseCode=200 ContentType=application/octet-stream"
			+ " Content=000102ff\n"
			+ "  GetPrice HttpPostSOAPTask URL=U/soap ResponseCode=200 ContentType=text/xml Content=" + soap
			+ " SOAPAction=\"urn:GetPrice\"\n"
			+ " /after\n"
			+ "  /after HttpGetTask URL=U/after ResponseCode=200 RequestParameters=\n",
			tree(rec.model()).replace(u, "U"));
	}

	/** A recording saved as a file runs in the runner, loads as a new model and is imported into the first one. */
	@Test
	public void savesRecordingThatReplaysLoadsAndImports() throws Exception
	{
		record("/shop/list?cat=1&q=a+b", null);
		ScenarioModel model = rec.model();
		String tree = tree(model);

		LoadSaveHandler saver = new LoadSaveHandler(rec);
		File file = saveAndReplay(saver, model);
		// The recorded request and its replay.
		assertEquals(2, server.requests.size());
		assertEquals("/shop/list cat=1&q=a+b", server.requests.get(1).path + " " + server.requests.get(1).query);

		// Loading the file replaces the model with a new one of the same tree.
		onEdt(() -> run(() -> new LoadSaveHandler(rec).loadPlcFile(rec, file.getPath())));
		assertNotSame(model, rec.model());
		assertEquals(tree, tree(rec.model()));
		// This call, with true, adds the file's scenarios to the current model, so its tree shows
		// twice.
		onEdt(() -> run(() -> saver.askAndLoadFile(rec, file.getPath(), true)));
		assertSame(model, rec.model());
		assertEquals(tree + tree, tree(model));
	}

	/** A text file part is replayed with the bytes it was recorded with. */
	@Test
	public void textFileUploadReplaysItsBytes() throws Exception
	{
		// In ISO-8859-1 the é is one byte, which the replayed body must hold unchanged.
		String part = "Content-Type: text/plain\r\n\r\ncaf\u00e9\r\n";
		record("/upload", ("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
			+ part + "--XyZ--\r\n").getBytes(ISO_8859_1), "Content-Type", "multipart/form-data; boundary=XyZ");
		saveAndReplay(new LoadSaveHandler(rec), rec.model());
		String replayed = new String(server.requests.get(1).body, ISO_8859_1);
		assertTrue(replayed, replayed.contains(part));
	}

	@Test
	public void startProxyRefusesTooShortNamesAndNoIdleTime() throws Exception
	{
		// A name length of 2 and an idle time of 0 are both refused, in one message.
		recorder(2, 0);
		FutureTask<Boolean> start = new FutureTask<>(rec::startProxyServer);
		// invokeLater, as the refusal shows a modal dialog this thread has to find and close.
		SwingUtilities.invokeLater(start);
		JOptionPane pane = dialogPane();
		String message = pane.getMessage().toString();
		JOptionPane dialog = pane;
		// Closing the dialog lets startProxyServer return its result.
		onEdt(() -> run(() -> SwingUtilities.getWindowAncestor(dialog).dispose()));
		assertFalse(start.get(10, TimeUnit.SECONDS));
		assertTrue(message, message.contains(I18N.getString(PureRecorder.class, "gen.tasknamelen.error", new Object[] { 2 })));
		assertTrue(message, message.contains(I18N.getString(PureRecorder.class, "gen.timeout.error", new Object[] { 0 })));
		assertEquals("true false " + status("not_running"), state());
		assertFalse(listening(false));
	}

	/**
	 * Task space: a recorded task's parameters show when it is selected; New Task adds a task of the chosen
	 * type to the selected sequence; its URL edited in the properties view is saved and replayed.
	 */
	@Test
	public void taskSpaceShowsAddsAndEditsTasks() throws Exception
	{
		record("/page", null);
		Container space = find(rec.getContentPane(), ToolScenarioTreeControl.class);
		ScenarioTree tree = (ScenarioTree) find(space, ScenarioTree.class);
		JTable props = (JTable) find(space, JTable.class);
		AbstractInfoNode scenario = (AbstractInfoNode) ((AbstractInfoNode) tree.getTreeModel().getRoot()).getChildAt(0);
		// Child 0 holds the HttpInitTask; child 1 is the first sequence.
		AbstractInfoNode sequence = (AbstractInfoNode) scenario.getChildAt(1);
		onEdt(() -> run(() ->
		{
			((JTabbedPane) find(rec.getContentPane(), JTabbedPane.class)).setSelectedComponent(space);
			tree.setSelection((AbstractInfoNode) sequence.getChildAt(0));
		}));
		assertEquals("Name=/page Class path=" + HttpGetTask.class.getName() + " URL=" + server.url("/page")
			+ " ResponseCode=200 RequestParameters=", onEdt(() -> rows(props)));

		// New Task asks for the type in a modal input dialog, so it runs later while this thread
		// answers.
		FutureTask<Object> newTask = new FutureTask<>(() -> run("new-task-command"));
		SwingUtilities.invokeLater(newTask);
		JOptionPane pane = dialogPane();
		onEdt(() -> run(() ->
		{
			for (Object type : rec.model().getAllVerifiedTaskTypes())
			{
				if (((TaskNode) type).getClassPath().equals(HttpGetTask.class.getName()))
				{
					pane.setInputValue(type);
				}
			}
			// Setting the value closes the input dialog with the chosen type.
			pane.setValue(JOptionPane.OK_OPTION);
		}));
		newTask.get(10, TimeUnit.SECONDS);
		assertEquals(2, sequence.getChildCount());
		assertSame(sequence.getChildAt(1), onEdt(() -> tree.getTreeSelectionModel().getSelectedNode()));
		assertEquals("Name=HttpGetTask Class path=" + HttpGetTask.class.getName()
			+ " URL= ResponseCode=200 RequestParameters=", onEdt(() -> rows(props)));
		onEdt(() -> run(() ->
		{
			// Rows 2 and 3 are the URL and the ResponseCode; rows 0 and 1 are name and class path.
			edit(props, 2, server.url("/edited"));
			edit(props, 3, "2OO"); // not a whole number: refused
		}));
		assertEquals("Name=HttpGetTask Class path=" + HttpGetTask.class.getName() + " URL=" + server.url("/edited")
			+ " ResponseCode=200 RequestParameters=", onEdt(() -> rows(props)));

		saveAndReplay(new LoadSaveHandler(rec), rec.model());
		assertEquals("/edited", server.requests.get(server.requests.size() - 1).path);
	}

	/** Properties: apply keeps browser, look and feel and output destination, which are written to the file. */
	@Test
	public void propertiesApplyKeepsSettingsForTheUserPropertiesFile() throws Exception
	{
		recorder(20, 2);
		PropertiesPanel panel = onEdt(() -> new PropertiesPanel(rec));
		String lookAndFeel = onEdt(() ->
		{
			JComboBox<?> browser = (JComboBox<?>) find(panel, JComboBox.class);
			browser.setSelectedItem("my-browser");
			((JComboBox<?>) find(find(panel, ConsoleControlPanel.class), JComboBox.class)).setSelectedIndex(1);
			panel.apply();
			return (String) ((JComboBox<?>) find(find(panel, LFPanel.class), JComboBox.class)).getSelectedItem();
		});
		UserProperties.getUserProperties().writeProps(); // as quitting the main window does
		Properties saved = new Properties();
		// The system property names the user properties file written above.
		try (FileInputStream in = new FileInputStream(System.getProperty("brinoro.userprops")))
		{
			saved.load(in);
		}
		assertEquals(List.of("my-browser", lookAndFeel, Console.WINDOW), List.of(saved.get("brinoro.browserexec"),
			saved.get("brinoro.lookandfeel"), saved.get("brinoro.consoledestination")));
	}

	/**
	 * The console of a main window starts with the saved output destination, and Debug Window shows it.
	 * The main window is left open: closing it ends the VM.
	 */
	@Test
	public void mainWindowConsoleTakesSavedDestinationAndDebugWindowShowsIt() throws Exception
	{
		UserProperties.getUserProperties().setConsoleDestination(Console.WINDOW);
		PrintStream stdout = System.out;
		PureRecorder main = new PureRecorder(true);
		// Waits up to 500 × 20 ms = 10 s for the main window to show.
		for (int i = 0; !onEdt(main::isShowing); i++)
		{
			assertTrue("the main window does not show", i < 500);
			Thread.sleep(20);
		}
		Console console = Console.getConsole();
		try
		{
			System.out.println("into the debug window");
			onEdt(() -> run(() -> main.getActionManager().getAction("debug-window-command").actionPerformed(null)));
			assertTrue(onEdt(console::isShowing));
			// The window destination puts the console in place of System.out.
			assertNotSame(stdout, System.out);
			assertTrue(onEdt(() -> ((JTextArea) find(console.getContentPane(), JTextArea.class)).getText())
				.contains("into the debug window\n"));
		}
		finally
		{
			// Back to standard output, so later output does not go to the window.
			console.setOutputDestination(Console.STANDARD);
			onEdt(() -> run(() ->
			{
				console.setVisible(false);
				main.setVisible(false);
			}));
		}
	}

	/** User's Guide runs the browser setting (here a script that records its argument) with the guide's URL. */
	@Test
	public void usersGuideOpensTheGuideInTheChosenBrowser() throws Exception
	{
		File dir = Files.createTempDirectory("browser").toFile();
		File browser = new File(dir, "browser");
		File seen = new File(dir, "seen");
		// The script writes a temporary file and then renames it, so seen never shows half
		// written.
		Files.writeString(browser.toPath(), "#!/bin/sh\necho \"$1\" > " + seen + ".tmp && mv " + seen + ".tmp " + seen + "\n");
		assertTrue(browser.setExecutable(true));
		System.setProperty("application.home", dir.getPath());
		System.setProperty("recorder.info.url", "help/recorder.html");
		UserProperties.getUserProperties().setBrowserExec(browser.getPath());
		recorder(20, 2);
		onEdt(() -> run("help-users-guide-command"));
		for (int i = 0; !seen.exists(); i++)
		{
			assertTrue("the browser was not run", i < 500);
			Thread.sleep(20);
		}
		assertEquals("file:///" + dir + "/help/recorder.html\n", Files.readString(seen.toPath()));
		for (File f : new File[] { browser, seen, dir })
		{
			f.delete();
		}
	}

	/**
	 * Opens a recorder window whose proxy settings (kept in the user properties) name a free port on
	 * 127.0.0.1, with these generation settings and "image/" as ignored content type.
	 */
	private void recorder(int nameLength, int idleTime) throws Exception
	{
		// The port is free when asked; the socket is closed so the proxy can bind it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = free.getLocalPort();
		}
		PureProperties props = UserProperties.getUserProperties().getProperties();
		ProxyConfig config = new ProxyConfig(props);
		config.setHost("127.0.0.1");
		config.setPort(port);
		config.setIsUsingProxy(false);
		props.putInt("brinoro.recorder.maxnamelen", nameLength);
		props.putBoolean("brinoro.recorder.autogen", true);
		props.putInt("brinoro.recorder.autotimeout", idleTime);
		props.put("brinoro.recorder.ignorecontent", "image/");
		// Swing windows are made on the event thread.
		rec = onEdt(Rec::new);
	}

	/**
	 * Opens a recorder window (as recorder(20, 2)) and records one request of the path on a new test server:
	 * a GET, or a POST of the body with these headers.
	 */
	private void record(String path, byte[] body, String... headers) throws Exception
	{
		server = new RunnerTestSupport();
		recorder(20, 2);
		onEdt(() -> run("start-proxy-command"));
		send(server.url(path), body, headers);
		onEdt(() -> run("stop-proxy-command"));
	}

	/** Saves the model to a new file through the handler, as Save As does, replays it with the runner and returns it. */
	private File saveAndReplay(LoadSaveHandler saver, ScenarioModel model) throws Exception
	{
		File file = new File(Files.createTempDirectory("rec").toFile(), "recorded.plc");
		file.deleteOnExit();
		file.getParentFile().deleteOnExit();
		onEdt(() -> run(() -> saver.saveFile(rec, model, file.getPath())));
		RunnerTestSupport.run(() -> ScenarioRunner.execute(new String[] { file.getPath() }, Level.OFF_INT,
			Level.OFF_INT, false, null), 0);
		return file;
	}

	/** Sends a request through the recorder's proxy and returns the response body. */
	private String send(String url, byte[] body, String... headers) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url)
			.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
		for (int i = 0; i < headers.length; i += 2)
		{
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null)
		{
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		// Every request through the proxy must answer 200.
		assertEquals(url, 200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), ISO_8859_1);
	}

	/**
	 * Whether the proxy port takes connections. A port just closed may still take one for a moment, so this asks
	 * again for a while until the answer is the expected one.
	 */
	private boolean listening(boolean expected) throws InterruptedException
	{
		// Up to 21 tries 50 ms apart, about one second.
		for (int i = 0;; i++)
		{
			boolean open;
			try (Socket s = new Socket("127.0.0.1", port))
			{
				open = true;
			}
			catch (IOException e)
			{
				open = false;
			}
			// After the last try the answer is returned even when it is not the expected one.
			if (open == expected || i == 20)
				return open;
			Thread.sleep(50);
		}
	}

	/** Whether start and stop proxy are enabled, and the status bar's text. */
	private String state() throws Exception
	{
		return onEdt(() -> rec.getActionManager().getAction("start-proxy-command").isEnabled() + " "
			+ rec.getActionManager().getAction("stop-proxy-command").isEnabled() + " "
			+ ((JLabel) find(rec.getContentPane(), StatusBar.class).getComponent(1)).getText());
	}

	/** Waits for a message or input dialog to show, and returns its option pane. */
	private static JOptionPane dialogPane() throws Exception
	{
		// Up to 200 × 50 ms = 10 s.
		for (int i = 0; i < 200; i++)
		{
			Thread.sleep(50);
			for (Window w : Window.getWindows())
			{
				// A JOptionPane dialog holds the pane as the first component of its content pane.
				Container content = w instanceof JDialog && w.isShowing() ? ((JDialog) w).getContentPane() : null;
				if (content != null && content.getComponentCount() > 0
					&& content.getComponent(0) instanceof JOptionPane)
				{
					return (JOptionPane) content.getComponent(0);
				}
			}
		}
		throw new AssertionError("no dialog");
	}

	/** The properties view's rows as "label=value", space separated. */
	private static String rows(JTable props)
	{
		StringBuilder rows = new StringBuilder();
		for (int row = 0; row < props.getRowCount(); row++)
		{
			rows.append(row == 0 ? "" : " ").append(props.getValueAt(row, 0)).append('=').append(props.getValueAt(row, 1));
		}
		return rows.toString();
	}

	/** Types the text into a value cell of the properties view, as a user does, and ends the edit. */
	private static void edit(JTable props, int row, String text)
	{
		// editCellAt is true only for an editable cell.
		assertTrue(props.editCellAt(row, 1));
		((JTextField) props.getEditorComponent()).setText(text);
		// Stopping the edit hands the text to the table, which takes it or refuses it.
		props.getCellEditor().stopCellEditing();
	}

	private static Container find(Container c, Class<?> type)
	{
		for (Component child : c.getComponents())
		{
			// Depth first, the first match wins.
			Container found = type.isInstance(child) ? (Container) child
				: child instanceof Container ? find((Container) child, type) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static String status(String key)
	{
		return I18N.getString(StatusBar.class, "statusbar.status." + key);
	}

	private Object run(String command)
	{
		Action action = rec.getActionManager().getAction(command);
		// The actions are run with a null event.
		action.actionPerformed(null);
		return null;
	}

	private static Object run(Runnable r)
	{
		r.run();
		return null;
	}

	private static <T> T onEdt(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		// A 30 s limit, so a blocked event thread fails the test instead of hanging it.
		SwingUtilities.invokeLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/** The model's scenarios as text: a line a node, indented by level; a task with its class and parameters. */
	private static String tree(ScenarioModel model)
	{
		StringBuilder out = new StringBuilder();
		AbstractInfoNode root = (AbstractInfoNode) model.getScenarioTreeModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++)
		{
			describe((AbstractInfoNode) root.getChildAt(i), out);
		}
		return out.toString();
	}

	private static void describe(AbstractInfoNode node, StringBuilder out)
	{
		// Scenarios are at level 1, so they get no indent.
		out.append(" ".repeat(node.getLevel() - 1)).append(node.getName());
		if (node instanceof TaskNode)
		{
			TaskNode task = (TaskNode) node;
			// Only the simple class name, after the last dot.
			out.append(' ').append(task.getClassPath().substring(task.getClassPath().lastIndexOf('.') + 1));
			for (Object o : task.getTaskParameters())
			{
				TaskParameter p = (TaskParameter) o;
				out.append(' ').append(p.getName()).append('=').append(p.getValue());
			}
		}
		out.append('\n');
		for (int i = 0; i < node.getChildCount(); i++)
		{
			describe((AbstractInfoNode) node.getChildAt(i), out);
		}
	}
}
