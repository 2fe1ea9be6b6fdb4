/*
 * Most tests build a scenario with RunnerTestSupport, save it to a temporary file, run
 * ScenarioRunner.execute with console output captured, and then check the output, the return code
 * and the requests the local server received. The first two execute arguments are levels: the
 * first governs console output and the second the task log, as the logging test shows. The usage
 * test starts a separate JVM, so it can read the process exit code.
 */
package com.brinoro.tools.runner;

import static com.brinoro.tools.runner.RunnerTestSupport.kv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinoro.task.model.TaskSequenceDistributorNode;
import com.brinoro.task.model.TaskSequenceNode;
import com.brinoro.tools.runner.RunnerTestSupport.Request;
import com.ideit.util.Base64;
import com.ideit.util.StringBinaryUtil;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

/**
 * The Scenario Runner job: a recorded-like scenario run against a local server.
 */
public class ScenarioRunnerTest
{
	/**
	 * Created inside each test, so stop checks it for null.
	 */
	private RunnerTestSupport s;

	@After
	public void stop()
	{
		if (s != null)
		{
			s.stop();
		}
	}

	@Test
	public void runsEachHttpTaskTypeWithSession() throws Exception
	{
		s = new RunnerTestSupport();
		// Encoded to text with StringBinaryUtil for the task's Content parameter; the server is
		// expected to receive these exact bytes.
		byte[] binary = { 0, 1, 2, (byte) 0xff };
		StringBuffer binaryText = new StringBuffer();
		StringBinaryUtil.encode(binary, binaryText);
		// Passed to the upload task as Base64, and expected raw inside the multipart body.
		byte[] file = { 1, 2, 3, 0, (byte) 200 };
		// Distribution "none" with 2 instances runs the scenario twice: 6 HTTP tasks × 2 runs
		// gives the 12 requests checked below.
		TaskSequenceDistributorNode scen = s.scenario("Shop", "none", 2);
		// Sits at scenario level ahead of the sequence, and its User-Agent is expected on all 12
		// requests.
		s.task(scen, "Init", "HttpInitTask", "UserAgent", "BrinoRoTest/1.0");
		TaskSequenceNode seq = s.sequence(scen, "Visit", 1);
		s.task(seq, "Page", "HttpGetTask", "URL", s.url("/page"), "ResponseCode", 200,
			"RequestParameters", kv("a", "1", "b", "x y"));
		s.task(seq, "Form", "HttpPostTask", "URL", s.url("/form"), "RequestParameters", kv("user", "bob", "pw", "p&w"));
		s.task(seq, "Text", "HttpPostContentTask", "URL", s.url("/text"), "ContentType", "text/plain",
			"Content", new StringBuffer("hello text"));
		s.task(seq, "Bin", "HttpPostBinaryContentTask", "URL", s.url("/bin"), "ContentType", "application/octet-stream",
			"Content", binaryText);
		s.task(seq, "Soap", "HttpPostSOAPTask", "URL", s.url("/soap"), "ContentType", "text/xml", "Content",
			new StringBuffer("<Envelope/>"), "SOAPAction", "urn:doIt");
		s.task(seq, "Upload", "HttpPostFileTask", "URL", s.url("/upload"), "RequestParameters", kv("field", "v"),
			"InputName", "file", "InputFileName", "a.bin", "InputContentType", "application/octet-stream",
			"Content", new StringBuffer(new String(Base64.encode(file))));
		String path = s.save();

		String out = RunnerTestSupport.run(() -> ScenarioRunner.execute(new String[] { path }, Level.INFO_INT,
			Level.OFF_INT, false, null), 0);

		assertTrue(out, out.contains("Executing 2 'Shop' ... "));
		// 14 OK counts Init plus the 6 sequence tasks, twice each (7 × 2), even though Init sends
		// no request.
		assertTrue(out, out.contains(" [ms], 14 OK, 0 failed, 0 timeout\n"));
		assertTrue(out, out.contains("Shop\tOk\n"));
		assertEquals(12, s.requests.size());
		for (Request r : s.requests)
		{
			assertEquals("BrinoRoTest/1.0", r.headers.getFirst("User-Agent"));
		}
		Request get = s.requests.get(0);
		// The space in "x y" is form-encoded as +.
		assertEquals("GET /page a=1&b=x+y", get.method + " " + get.path + " " + get.query);
		// The first request carries no cookie; the server's reply sets sid=s1, which the next
		// request in the same run sends back.
		assertNull(get.headers.getFirst("Cookie"));
		Request form = s.requests.get(1);
		// The & in "p&w" is encoded as %26, so it does not split the pair.
		assertEquals("POST /form user=bob&pw=p%26w", form.method + " " + form.path + " " + new String(form.body));
		assertEquals("application/x-www-form-urlencoded", form.headers.getFirst("Content-Type"));
		assertEquals("sid=s1", form.headers.getFirst("Cookie"));
		Request text = s.requests.get(2);
		assertEquals("/text text/plain hello text", text.path + " " + text.headers.getFirst("Content-Type") + " "
			+ new String(text.body));
		Request bin = s.requests.get(3);
		assertEquals("/bin application/octet-stream", bin.path + " " + bin.headers.getFirst("Content-Type"));
		assertArrayEquals(binary, bin.body);
		Request soap = s.requests.get(4);
		assertEquals("/soap text/xml urn:doIt <Envelope/>", soap.path + " " + soap.headers.getFirst("Content-Type")
			+ " " + soap.headers.getFirst("SOAPAction") + " " + new String(soap.body));
		Request upload = s.requests.get(5);
		String type = upload.headers.getFirst("Content-Type");
		assertTrue(type, type.startsWith("multipart/form-data; boundary="));
		// Parts are delimited by "--" plus the boundary taken after '=' in the Content-Type, and
		// the last delimiter ends with "--".
		String b = "--" + type.substring(type.indexOf('=') + 1);
		// ISO_8859_1 maps each byte to one char, so the raw file bytes can be compared as text.
		assertEquals(b + "\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nv\r\n"
			+ b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\n"
			+ "Content-Type: application/octet-stream\r\n\r\n" + new String(file, StandardCharsets.ISO_8859_1)
			+ "\r\n" + b + "--\r\n", new String(upload.body, StandardCharsets.ISO_8859_1));
		// the second run starts a new session
		assertNull(s.requests.get(6).headers.getFirst("Cookie"));
		// Index 7 is the second run's Form request, which follows that run's Page; the server
		// counter is at 2, so each run kept its own cookie.
		assertEquals("sid=s2", s.requests.get(7).headers.getFirst("Cookie"));
	}

	@Test
	public void taskLogGoesToGivenLogger() throws Exception
	{
		s = new RunnerTestSupport();
		TaskSequenceDistributorNode scen = s.scenario("Logged", "none", 1);
		s.task(scen, "Ok", "HttpGetTask", "URL", s.url("/ok"));
		s.task(scen, "Missing", "HttpGetTask", "URL", s.url("/missing"));
		String path = s.save();
		Logger logger = Logger.getLogger("test.tasklog");
		StringWriter log = new StringWriter();
		// The "%p %m%n" layout gives one line per event: the level, then the message.
		logger.addAppender(new WriterAppender(new PatternLayout("%p %m%n"), log));

		// Return code 1 is expected because /missing answers 404 where the task expects 200.
		String out = RunnerTestSupport.run(() -> ScenarioRunner.execute(path, Level.OFF_INT, Level.INFO_INT, false,
			logger), 1);

		assertEquals("", out);
		// Each task logs "METHOD url -> status" at INFO, and the failed status check adds one
		// ERROR line.
		assertEquals("INFO GET " + s.url("/ok") + " -> 200\nINFO GET " + s.url("/missing") + " -> 404\nERROR "
			+ s.url("/missing") + ": java.io.IOException: expected status 200, got 404\n",
			log.toString().replace(System.lineSeparator(), "\n"));
	}

	/** A file that does not load fails the run, the other files still run. */
	@Test
	public void fileThatDoesNotLoadFailsTheRun() throws Exception
	{
		s = new RunnerTestSupport();
		s.task(s.scenario("Good", "none", 1), "Ok", "HttpGetTask", "URL", s.url("/ok"));
		String path = s.save();

		// The first path does not exist; the run still returns 1 after the good file has run.
		String out = RunnerTestSupport.run(() -> ScenarioRunner.execute(new String[] { path + ".missing", path },
			Level.ERROR_INT, Level.OFF_INT, false, null), 1);

		assertTrue(out, out.startsWith("load failed: " + path + ".missing"));
		assertTrue(out, out.endsWith("Good\tOk\n"));
	}

	@Test
	public void unknownOptionPrintsUsage() throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), ScenarioRunner.class.getName(), "-x", "a.plc")
			.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).replace(System.lineSeparator(), "\n");
		// An unknown option is expected to end the process with exit code 2.
		assertEquals(out, 2, p.waitFor());
		assertTrue(out, out.startsWith("Unknown option: -x\nUsage: \nrunner [-v   OFF | ERROR | INFO | DEBUG]"));
	}
}
