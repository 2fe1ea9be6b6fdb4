package com.brinoro.task.xml;

import static org.junit.Assert.*;

import com.brinoro.task.api.KeyValueVector;
import com.brinoro.task.api.Task;
import com.brinoro.task.log.Log;
import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskParameter;
import com.brinoro.task.model.TaskSequenceDistributorNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class XmlManagerTest
{
	/** A task type for the test. */
	public static class EchoTask implements Task
	{
		public TaskParameter[] getParameters()
		{
			return new TaskParameter[] { new TaskParameter("Text", ""), new TaskParameter("Code", 200) };
		}

		public void execute(Map<String, Object> params, Log log, Map<String, Object> context)
		{
		}
	}

	private static final String ECHO = EchoTask.class.getName();
	private static final String MISSING = "com.example.MissingTask";

	@After
	public void clearMapping()
	{
		ScenarioModel.setGenericTasksMapping(Collections.<String, String>emptyMap());
	}

	/**
	 * What the runner's, recorder's and crawler's files do not hold: the task types section, text that XML
	 * would change (CR, tabs, outer spaces) or cannot carry (control characters), null values.
	 */
	@Test
	public void roundTripKeepsTaskTypesAndExactValues() throws Exception
	{
		ScenarioModel model = new ScenarioModel();
		model.getTaskTypes().add(ScenarioModel.createTaskType(ECHO));
		model.getTaskTypes().add(ScenarioModel.createTaskType(MISSING));
		TaskSequenceDistributorNode scenario = new TaskSequenceDistributorNode("S\t1\r\n");
		KeyValueVector kv = new KeyValueVector();
		kv.addKeyValue("a", "1");
		kv.addKeyValue("a", null);
		TaskNode task = new TaskNode("page", ECHO);
		task.getTaskParameters().addAll(Arrays.asList(new TaskParameter("Text", " line1\r\nline2\t "),
				new TaskParameter("Body", new StringBuffer("<a/>\r\n\u0000\u0001bin")),
				new TaskParameter("Params", kv), new TaskParameter("Nothing", null)));
		scenario.add(task);
		model.getScenarioTreeModel().addDistributorNode(scenario);
		model.getDataSourceModel().addGenerator("text", Arrays.asList(" a\r\nb ", ""));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlManager xml = new XmlManager();
		xml.save(out, model, true, true, true);
		xml.load(new ByteArrayInputStream(out.toByteArray()));
		ScenarioModel loaded = xml.getScenarioModel();

		assertTrue(xml.isTaskTypesInDocument() && xml.isScenariosInDocument() && xml.isParameterGeneratorsInDocument());
		assertEquals(dump(root(model)), dump(root(loaded)));
		assertEquals(model.getDataSourceModel().getGenerators(), loaded.getDataSourceModel().getGenerators());
		TaskNode echo = (TaskNode) loaded.getTaskTypes().get(0);
		TaskNode missing = (TaskNode) loaded.getTaskTypes().get(1);
		assertEquals(ECHO + " true, " + MISSING + " false", echo.getClassPath() + " " + echo.isVerified() + ", "
				+ missing.getClassPath() + " " + missing.isVerified());
	}

	@Test
	public void loadsPartialDocumentAndMapsOldClassPaths() throws Exception
	{
		ScenarioModel.setGenericTasksMapping(Collections.singletonMap("com.old.EchoTask", ECHO));
		String plc = "<plc><scenarios><scenario name='S'>"
				+ "<task name='old' classPath='com.old.EchoTask'><param name='Code' type='Integer'>404</param></task>"
				+ "<task name='gone' classPath='" + MISSING + "'/>"
				+ "</scenario></scenarios></plc>";
		XmlManager xml = new XmlManager();
		xml.load(new ByteArrayInputStream(plc.getBytes(StandardCharsets.UTF_8)));
		assertTrue(xml.isScenariosInDocument());
		assertFalse(xml.isTaskTypesInDocument());
		assertFalse(xml.isParameterGeneratorsInDocument());

		TaskSequenceDistributorNode scenario = (TaskSequenceDistributorNode) root(xml.getScenarioModel()).getChildAt(0);
		assertEquals("none", scenario.getDistributionInfo().getType());
		assertEquals(1, scenario.getDistributionInfo().getInstances());
		TaskNode old = (TaskNode) scenario.getChildAt(0);
		assertEquals(ECHO, old.getClassPath());
		assertTrue(old.isVerified());
		assertEquals(404, ((TaskParameter) old.getTaskParameters().get(0)).getValue());
		TaskNode gone = (TaskNode) scenario.getChildAt(1);
		assertFalse(gone.isVerified());
		assertTrue(gone.getErrorMsg(), gone.getErrorMsg().contains(MISSING));
	}

	private static AbstractInfoNode root(ScenarioModel model)
	{
		return (AbstractInfoNode) model.getScenarioTreeModel().getRoot();
	}

	/** The node's subtree as text, with the class and exact text of every value. */
	private static String dump(AbstractInfoNode node)
	{
		StringBuilder b = new StringBuilder(node.getClass().getSimpleName()).append(' ').append(node.getName());
		if (node instanceof TaskNode)
		{
			b.append(' ').append(((TaskNode) node).getClassPath());
			for (Object o : ((TaskNode) node).getTaskParameters())
			{
				TaskParameter p = (TaskParameter) o;
				b.append(' ').append(p.getName()).append('=').append(value(p.getValue()));
			}
		}
		b.append(" [");
		for (int i = 0; i < node.getChildCount(); i++)
		{
			b.append(dump((AbstractInfoNode) node.getChildAt(i))).append(", ");
		}
		return b.append(']').toString();
	}

	private static String value(Object v)
	{
		if (v instanceof KeyValueVector)
		{
			KeyValueVector kv = (KeyValueVector) v;
			StringBuilder b = new StringBuilder("KV(");
			for (int i = 0; i < kv.size(); i++)
			{
				b.append(kv.keyAt(i)).append("->").append(kv.valueAt(i)).append(';');
			}
			return b.append(')').toString();
		}
		return v == null ? "null" : v.getClass().getSimpleName() + ":" + v;
	}
}
