package com.brinoro.tools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinoro.tools.runner.RunnerTestSupport;
import com.brinoro.tools.runner.ScenarioRunner;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.IntrospectionHelper;
import org.apache.tools.ant.Project;
import org.junit.Test;

/**
 * The Ant task run by an Ant project, with attributes set as a build file sets them.
 */
public class ScenarioRunnerAntTaskTest
{
	/**
	 * A scenario whose only GET gets 404 must fail the Ant build when failonerror is true.
	 */
	@Test
	public void failingScenarioFailsBuild() throws Exception
	{
		RunnerTestSupport s = new RunnerTestSupport();
		try
		{
			s.task(s.scenario("Bad", "none", 1), "Missing", "HttpGetTask", "URL", s.url("/missing"));
			ScenarioRunnerAntTask task = task(s.save(), "verbose", "OFF", "tasklog", "OFF", "failonerror", "true");
			try
			{
				task.execute();
				fail("no BuildException");
			}
			catch (BuildException e)
			{
				assertEquals("Execution of scenario failed.", e.getMessage());
			}
			// The one request seen shows the scenario really ran before the build failed.
			assertEquals(1, s.requests.size());
		}
		finally
		{
			s.stop();
		}
	}

	/** Without verbose and tasklog the runner's own defaults hold (INFO and ERROR). */
	@Test
	public void runsWithoutLogLevelAttributes() throws Exception
	{
		RunnerTestSupport s = new RunnerTestSupport();
		try
		{
			s.task(s.scenario("Good", "none", 1), "Ok", "HttpGetTask", "URL", s.url("/ok"));
			ScenarioRunnerAntTask task = task(s.save(), "failonerror", "true");
			String out = RunnerTestSupport.run(() ->
			{
				task.execute();
				return 0;
			}, 0);
			assertTrue(out, out.contains("Executing 1 'Good' ... "));
			assertEquals(1, s.requests.size());
		}
		finally
		{
			s.stop();
		}
	}

	/** The task for the scenario file's directory (all its .plc files), with these attributes set as a build file does. */
	private static ScenarioRunnerAntTask task(String plc, String... attributes) throws Exception
	{
		// The directory or jar ScenarioRunner was loaded from, as a file path, becomes the
		// classpath attribute.
		String classes = new File(ScenarioRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI())
			.getPath();
		Project project = new Project();
		project.init();
		ScenarioRunnerAntTask task = new ScenarioRunnerAntTask();
		task.setProject(project);
		task.setTaskName("scenariorunner");
		// The helper converts each string value through the task's setters, as a build file's
		// attributes are.
		IntrospectionHelper helper = IntrospectionHelper.getHelper(project, ScenarioRunnerAntTask.class);
		// Every .plc file in the saved scenario's directory is run, so that directory should hold
		// only this one.
		helper.setAttribute(project, task, "dir", new File(plc).getParent());
		helper.setAttribute(project, task, "includes", "*.plc");
		helper.setAttribute(project, task, "classpath", classes);
		// Attributes come as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < attributes.length; i += 2)
		{
			helper.setAttribute(project, task, attributes[i], attributes[i + 1]);
		}
		return task;
	}
}
