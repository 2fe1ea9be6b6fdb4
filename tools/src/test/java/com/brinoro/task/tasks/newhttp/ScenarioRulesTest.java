/*
 * Tests the scenario runner's rules end to end through the saved file. Each test builds a model in
 * a fresh RunnerTestSupport, and run saves it and calls ScenarioRunner.execute on that file. The
 * tests then check the printed report and the requests the support's server received. Tasks must
 * be added before run, because run saves the model only at that point.
 */
package com.brinoro.task.tasks.newhttp;

import static com.brinoro.tools.runner.RunnerTestSupport.kv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinoro.task.model.TaskSequenceDistributorNode;
import com.brinoro.task.model.TaskSequenceNode;
import com.brinoro.tools.runner.RunnerTestSupport;
import com.brinoro.tools.runner.RunnerTestSupport.Request;
import com.brinoro.tools.runner.ScenarioRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of a scenario run, through the runner: failures, stop on error, timeouts,
 * parameter generators, skipped scenarios and task classes that cannot be loaded.
 */
public class ScenarioRulesTest
{
	private RunnerTestSupport s;

	@Before
	public void start() throws Exception
	{
		s = new RunnerTestSupport();
	}

	@After
	public void stop()
	{
		s.stop();
	}

	/**
	 * Saves the current model and runs it with the runner log at INFO and the task log OFF. It
	 * returns the captured report text, with the expected exit code handed to
	 * RunnerTestSupport.run.
	 */
	private String run(boolean stopOnError, Integer expectedRc) throws Exception
	{
		String path = s.save();
		return RunnerTestSupport.run(() -> ScenarioRunner.execute(new String[] { path }, Level.INFO_INT,
			Level.OFF_INT, stopOnError, null), expectedRc);
	}

	@Test
	public void wrongStatusFailsAndStopOnErrorSkipsRestOfRun() throws Exception
	{
		TaskSequenceDistributorNode scen = s.scenario("Stop", "none", 2);
		TaskSequenceNode outer = s.sequence(scen, "Outer", 1);
		s.task(s.sequence(outer, "Inner", 2), "Missing", "HttpGetTask", "URL", s.url("/missing"));
		s.task(outer, "Ok", "HttpGetTask", "URL", s.url("/ok"));

		// With stopOnError on, the first 404 in Inner ends the whole run. Inner's second repeat,
		// the Ok task and the scenario's second iteration never run, so the server sees just one
		// request.
		String out = run(true, 1);

		assertTrue(out, out.contains(" [ms], 0 OK, 1 failed, 0 timeout (aborting)\n"
			+ "Task failed: Stop[1]/Outer/Inner[1]/Missing: java.io.IOException: expected status 200, got 404\n"
			+ "Stop\tFailed\n"));
		assertEquals(1, s.requests.size());
	}

	@Test
	public void readTimeoutCountsAsTimeout() throws Exception
	{
		TaskSequenceDistributorNode scen = s.scenario("Slow", "none", 1);
		s.task(scen, "Slow", "HttpGetTask", "URL", s.url("/slow"));
		s.task(scen, "Ok", "HttpGetTask", "URL", s.url("/ok"));
		// readTimeout is a static field shared by every HttpTask. Restoring it in finally keeps
		// the 200 ms value from reaching the other tests.
		int timeout = HttpTask.readTimeout;
		HttpTask.readTimeout = 200;
		String out;
		try
		{
			out = run(false, 1);
		}
		finally
		{
			HttpTask.readTimeout = timeout;
		}
		// A read timeout is counted under timeout, not failed, while the next task still runs and
		// counts as OK.
		assertTrue(out, out.contains(" [ms], 1 OK, 0 failed, 1 timeout\n"
			+ "Task failed: Slow[1]/Slow: java.net.SocketTimeoutException: Read timed out\n"));
	}

	@Test
	public void eachRunTakesNextGeneratorValues() throws Exception
	{
		s.model.getDataSourceModel().addGenerator("user", Arrays.asList("ann", "bob"));
		TaskSequenceNode seq = s.sequence(s.scenario("Dyn", "none", 3), "Seq", 2);
		s.task(seq, "User", "HttpGetTask", "URL", s.url("/u/${user}"), "RequestParameters", kv("who", "${user}"));
		s.task(seq, "Post", "HttpPostContentTask", "URL", s.url("/c"), "Content", new StringBuffer("id=${user}"));

		run(false, 0);

		List<String> seen = new ArrayList<String>();
		for (Request r : s.requests)
		{
			// The GET requests carry a query and show as path?query. The POST has none, so its
			// body follows the path after a space.
			seen.add(r.path + (r.query != null ? "?" + r.query : " " + new String(r.body)));
		}
		List<String> expected = new ArrayList<String>();
		// The scenario runs 3 times and each run takes the next generator value, shared by both
		// Seq repeats. The values go ann, bob, then wrap to ann, giving six sequence runs of two
		// requests each.
		for (String user : new String[] { "ann", "ann", "bob", "bob", "ann", "ann" })
		{
			expected.addAll(Arrays.asList("/u/" + user + "?who=" + user, "/c id=" + user));
		}
		assertEquals(expected, seen);
	}

	@Test
	public void skipsScenariosAndReportsUnloadableTask() throws Exception
	{
		s.task(s.scenario("Remote", "grid", 1), "Remote", "HttpGetTask", "URL", s.url("/remote"));
		s.task(s.scenario("Forever", "none", Integer.MAX_VALUE), "Forever", "HttpGetTask", "URL", s.url("/forever"));
		s.task(s.scenario("Never", "none", 0), "Never", "HttpGetTask", "URL", s.url("/never"));
		s.task(s.scenario("Broken", "none", 1), "Nothing", "com.example.NoSuchTask");
		s.task(s.scenario("Run", "none", 1), "Ok", "HttpGetTask", "URL", s.url("/ok"));

		String out = run(false, null);

		// The skip lines must match the runner's text exactly and come first, in scenario order,
		// before any scenario executes.
		assertTrue(out, out.startsWith("Skipping 'Remote': distribution 'grid' not possible in runner\n"
			+ "Skipping scenrio: 'Forever' - infinite iterations not possible in runner\n"
			+ "Skipping scenario: 'Never' - 0 iterations\n"));
		assertTrue(out, out.contains("Execute Broken failed: com.brinoro.task.runtime.TaskException: "
			+ "Task 'Nothing': cannot load com.example.NoSuchTask: java.lang.ClassNotFoundException"));
		assertTrue(out, out.contains("Executing 1 'Run' ... "));
		assertTrue(out, out.endsWith(" [ms], 1 OK, 0 failed, 0 timeout\nRun\tOk\n"));
		// Remote, Forever and Never are skipped and Broken cannot load its class, so only Run's
		// task reaches the server.
		assertEquals(1, s.requests.size());
	}
}
