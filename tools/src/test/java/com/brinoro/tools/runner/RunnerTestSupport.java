package com.brinoro.tools.runner;

import static org.junit.Assert.assertEquals;

import com.brinoro.task.api.KeyValueVector;
import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskParameter;
import com.brinoro.task.model.TaskSequenceDistributorNode;
import com.brinoro.task.model.TaskSequenceNode;
import com.brinoro.task.xml.XmlManager;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Test helpers: a local HTTP server that records each request, building and saving scenarios,
 * running the runner with its output captured.
 * The server answers 404 for /missing, sleeps a second for /slow, sets the cookie sid=s1, s2, ...
 * for each /page, and answers 200 otherwise.
 */
public class RunnerTestSupport
{
	/** A request the server received. */
	public static class Request
	{
		public String method;
		public String path;
		public String query;
		public Headers headers;
		public byte[] body;
	}

	/**
	 * Synchronized because handlers add from the pool's threads while the test reads.
	 */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	public final ScenarioModel model = new ScenarioModel();
	private HttpServer server;
	/**
	 * A cached pool lets other requests be answered while /slow sleeps.
	 */
	private ExecutorService threads = Executors.newCachedThreadPool();
	private int pages;

	public RunnerTestSupport() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(threads);
		server.createContext("/", ex ->
		{
			Request r = new Request();
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getPath();
			// The raw query keeps percent escapes as the client sent them.
			r.query = ex.getRequestURI().getRawQuery();
			r.headers = ex.getRequestHeaders();
			// The whole body is read before answering, so it is recorded even if the client stops
			// right after.
			r.body = ex.getRequestBody().readAllBytes();
			requests.add(r);
			int status = r.path.equals("/missing") ? 404 : 200;
			if (r.path.equals("/slow"))
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// stopping
				}
			}
			if (r.path.equals("/page"))
			{
				// Each /page request gets the next cookie value: the first sid=s1, the second
				// sid=s2.
				ex.getResponseHeaders().add("Set-Cookie", "sid=s" + (++pages) + "; Path=/");
			}
			// A length of -1 sends the response with no body.
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
		server.start();
	}

	public void stop()
	{
		server.stop(0);
		// shutdownNow interrupts a sleeping /slow handler, and the catch lets it answer anyway.
		threads.shutdownNow();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public TaskSequenceDistributorNode scenario(String name, String distribution, int instances)
	{
		TaskSequenceDistributorNode node = new TaskSequenceDistributorNode(name);
		node.getDistributionInfo().setType(distribution);
		node.getDistributionInfo().setInstances(instances);
		model.getScenarioTreeModel().addDistributorNode(node);
		return node;
	}

	public TaskSequenceNode sequence(AbstractInfoNode parent, String name, int iterations)
	{
		TaskSequenceNode node = new TaskSequenceNode(name, iterations);
		model.getScenarioTreeModel().addTaskSequenceNode(parent, node);
		return node;
	}

	/**
	 * Adds a task with the given parameters (name, value pairs; the others keep their defaults).
	 * @param type A class of com.brinoro.task.tasks.newhttp, or a full class name.
	 */
	public TaskNode task(AbstractInfoNode parent, String name, String type, Object... params)
	{
		// A type containing no dot is taken as a simple name in the newhttp task package.
		TaskNode node = new TaskNode(name, type.contains(".") ? type : "com.brinoro.task.tasks.newhttp." + type);
		// params alternate name and value, and names must be Strings. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
		{
			node.getTaskParameters().add(new TaskParameter((String) params[i], params[i + 1]));
		}
		model.getScenarioTreeModel().addTaskNode(parent, node);
		return node;
	}

	public static KeyValueVector kv(String... pairs)
	{
		KeyValueVector kv = new KeyValueVector();
		// An odd number of strings throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2)
		{
			kv.addKeyValue(pairs[i], pairs[i + 1]);
		}
		return kv;
	}

	/**
	 * Saves the model's scenarios and parameter generators as scenario.plc in a new directory.
	 */
	public String save() throws Exception
	{
		File dir = Files.createTempDirectory("plc").toFile();
		File file = new File(dir, "scenario.plc");
		file.deleteOnExit();
		dir.deleteOnExit();
		new XmlManager().save(new FileOutputStream(file), model, false, true, true);
		return file.getPath();
	}

	/**
	 * Runs the call with System.out and System.err captured and returns the output (with \n line ends).
	 * @param expectedRc The return code the call must give, or null.
	 */
	public static String run(Callable<Integer> call, Integer expectedRc) throws Exception
	{
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, so println output reaches the buffer without an explicit flush.
		PrintStream capture = new PrintStream(buf, true);
		int rc;
		// Both streams share one buffer, so output and errors stay interleaved in the order
		// written.
		System.setOut(capture);
		System.setErr(capture);
		try
		{
			rc = call.call();
		}
		finally
		{
			// Restored in finally so a throwing call doesn't leave later tests printing into the
			// buffer.
			System.setOut(out);
			System.setErr(err);
		}
		// Line ends become \n so expected texts match on every platform.
		String text = buf.toString().replace(System.lineSeparator(), "\n");
		if (expectedRc != null)
		{
			// The captured output is the failure message, so a wrong return code shows what the
			// run printed.
			assertEquals(text, expectedRc.intValue(), rc);
		}
		return text;
	}
}
