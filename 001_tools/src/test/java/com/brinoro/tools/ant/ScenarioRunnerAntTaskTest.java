package com.brinoro.tools.ant;

import static org.junit.Assert.assertEquals;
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
	@Test
	public void failingScenarioFailsBuild() throws Exception
	{
		RunnerTestSupport s = new RunnerTestSupport();
		try
		{
			s.task(s.scenario("Bad", "none", 1), "Missing", "HttpGetTask", "URL", s.url("/missing"));
			String dir = new File(s.save()).getParent();
			String classes = new File(ScenarioRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getPath();
			Project project = new Project();
			project.init();
			ScenarioRunnerAntTask task = new ScenarioRunnerAntTask();
			task.setProject(project);
			task.setTaskName("scenariorunner");
			IntrospectionHelper helper = IntrospectionHelper.getHelper(project, ScenarioRunnerAntTask.class);
			String[] attributes = { "dir", dir, "includes", "*.plc", "verbose", "OFF", "tasklog", "OFF",
				"failonerror", "true", "classpath", classes };
			for (int i = 0; i < attributes.length; i += 2)
			{
				helper.setAttribute(project, task, attributes[i], attributes[i + 1]);
			}
			try
			{
				task.execute();
				fail("no BuildException");
			}
			catch (BuildException e)
			{
				assertEquals("Execution of scenario failed.", e.getMessage());
			}
			assertEquals(1, s.requests.size());
		}
		finally
		{
			s.stop();
		}
	}
}
