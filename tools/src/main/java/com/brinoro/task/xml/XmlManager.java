package com.brinoro.task.xml;

import com.brinoro.task.api.KeyValueVector;
import com.brinoro.task.distribution.DistributionInfo;
import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskParameter;
import com.brinoro.task.model.TaskSequenceDistributorNode;
import com.brinoro.task.model.TaskSequenceNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Reads and writes scenario models as .plc documents: plain XML with three optional sections.
 * <pre>
 * &lt;plc&gt;
 *   &lt;taskTypes&gt; &lt;taskType classPath="..."/&gt; &lt;/taskTypes&gt;
 *   &lt;scenarios&gt;
 *     &lt;scenario name="..." iterations="1" distribution="none" instances="1"&gt;
 *       &lt;task name="..." classPath="..."&gt;
 *         &lt;param name="URL" type="String"&gt;http://...&lt;/param&gt;
 *         &lt;param name="ResponseCode" type="Integer"&gt;200&lt;/param&gt;
 *         &lt;param name="Content" type="StringBuffer"&gt;...&lt;/param&gt;
 *         &lt;param name="RequestParameters" type="KeyValueVector"&gt;
 *           &lt;entry&gt;&lt;key&gt;a&lt;/key&gt;&lt;value&gt;1&lt;/value&gt;&lt;/entry&gt;
 *         &lt;/param&gt;
 *       &lt;/task&gt;
 *       &lt;sequence name="..." iterations="1"&gt; tasks and sequences &lt;/sequence&gt;
 *     &lt;/scenario&gt;
 *   &lt;/scenarios&gt;
 *   &lt;parameterGenerators&gt; &lt;generator name="..."&gt; &lt;value&gt;...&lt;/value&gt; &lt;/generator&gt; &lt;/parameterGenerators&gt;
 * &lt;/plc&gt;
 * </pre>
 * A parameter without a type is null, an entry without a value element has a null value. A text that
 * XML cannot carry (control characters) is written in Base64 with the attribute encoding="base64".
 */
public class XmlManager
{
	private ScenarioModel scenarioModel;
	private boolean taskTypesInDocument;
	private boolean scenariosInDocument;
	private boolean parameterGeneratorsInDocument;

	/**
	 * Reads a document into a new scenario model and closes the stream. Class paths are resolved through
	 * the generic tasks mapping; a task whose class cannot be loaded is kept, not verified.
	 */
	public void load(InputStream in) throws IOException
	{
		Document doc;
		// The stream is closed even when parsing fails.
		try (InputStream input = in)
		{
			doc = SAXReader.createDefault().read(input);
		}
		catch (DocumentException e)
		{
			// Parse errors become IOException, the only checked exception this method throws.
			throw new IOException(e.getMessage(), e);
		}
		Element root = doc.getRootElement();
		if (!root.getName().equals("plc"))
		{
			throw new IOException("not a .plc document: <" + root.getName() + ">");
		}
		ScenarioModel model = new ScenarioModel();
		Element taskTypes = root.element("taskTypes");
		Element scenarios = root.element("scenarios");
		Element generators = root.element("parameterGenerators");
		// Any runtime failure while building, such as a bad number, becomes an IOException. The
		// fields below are set only after the whole document has been read, so a failed load keeps
		// the previous model and flags.
		try
		{
			if (taskTypes != null)
			{
				for (Element type : taskTypes.elements("taskType"))
				{
					// Each listed type is mapped to its current class path before it is created.
					String classPath = ScenarioModel.getMappedClassPath(type.attributeValue("classPath"));
					model.getTaskTypes().add(ScenarioModel.createTaskType(classPath));
				}
			}
			if (scenarios != null)
			{
				// Shared by all scenarios, so each class is created only once per document.
				Map<String, TaskNode> types = new HashMap<String, TaskNode>();
				for (Element e : scenarios.elements("scenario"))
				{
					TaskSequenceDistributorNode scenario = new TaskSequenceDistributorNode(e.attributeValue("name"));
					DistributionInfo dist = scenario.getDistributionInfo();
					// A missing distribution means "none" and missing instances means 1. A
					// non-numeric instances value fails the whole load.
					dist.setType(e.attributeValue("distribution", "none"));
					dist.setInstances(Integer.parseInt(e.attributeValue("instances", "1")));
					readSequence(e, scenario, types);
					model.getScenarioTreeModel().addDistributorNode(scenario);
				}
			}
			if (generators != null)
			{
				for (Element e : generators.elements("generator"))
				{
					List<String> values = new ArrayList<String>();
					for (Element value : e.elements("value"))
					{
						values.add(getText(value));
					}
					model.getDataSourceModel().addGenerator(e.attributeValue("name"), values);
				}
			}
		}
		catch (RuntimeException e)
		{
			throw new IOException("bad .plc document: " + e, e);
		}
		scenarioModel = model;
		taskTypesInDocument = taskTypes != null;
		scenariosInDocument = scenarios != null;
		parameterGeneratorsInDocument = generators != null;
	}

	/**
	 * Reads the iterations and children of a sequence.
	 * @param types Prototypes by class path, made once per class to verify the task nodes.
	 */
	private void readSequence(Element e, TaskSequenceNode seq, Map<String, TaskNode> types) throws IOException
	{
		// A missing iterations attribute means 1.
		seq.setIterations(Integer.parseInt(e.attributeValue("iterations", "1")));
		for (Element child : e.elements())
		{
			if (child.getName().equals("task"))
			{
				String classPath = ScenarioModel.getMappedClassPath(child.attributeValue("classPath"));
				TaskNode task = new TaskNode(child.attributeValue("name"), classPath);
				// The prototype is created once per class path. Every task of that class copies
				// its verified state and error message.
				TaskNode type = types.computeIfAbsent(classPath, ScenarioModel::createTaskType);
				// A task whose class cannot be loaded is kept, only marked unverified.
				task.setVerified(type.isVerified(), type.getErrorMsg());
				for (Element param : child.elements("param"))
				{
					// Parameters keep document order.
					task.getTaskParameters().add(new TaskParameter(param.attributeValue("name"), readValue(param)));
				}
				seq.add(task);
			}
			else if (child.getName().equals("sequence"))
			{
				TaskSequenceNode sub = new TaskSequenceNode(child.attributeValue("name"));
				readSequence(child, sub, types);
				seq.add(sub);
			}
			else
			{
				// Any element other than task or sequence fails the load.
				throw new IOException("unexpected element <" + child.getName() + "> in a sequence");
			}
		}
	}

	private Object readValue(Element param) throws IOException
	{
		String type = param.attributeValue("type");
		if (type == null)
		{
			return null;
		}
		switch (type)
		{
			case "String":
				// Not trimmed, so leading and trailing spaces and line breaks of the value
				// survive.
				return getText(param);
			case "Integer":
				// Trimmed, so indentation around the number does not break parsing. A non-number
				// fails with NumberFormatException, which load() turns into IOException.
				return Integer.valueOf(param.getTextTrim());
			case "StringBuffer":
				return new StringBuffer(getText(param));
			case "KeyValueVector":
				KeyValueVector kv = new KeyValueVector();
				for (Element entry : param.elements("entry"))
				{
					Element value = entry.element("value");
					// An entry needs a key element; without one getText fails with
					// NullPointerException.
					kv.addKeyValue(getText(entry.element("key")), value == null ? null : getText(value));
				}
				return kv;
			default:
				throw new IOException("unknown parameter type: " + type);
		}
	}

	/**
	 * The scenario model of the document read last, or null.
	 */
	public ScenarioModel getScenarioModel()
	{
		return scenarioModel;
	}

	/**
	 * Writes the chosen sections of a model and closes the stream.
	 */
	public void save(OutputStream out, ScenarioModel model, boolean taskTypes, boolean scenarios,
			boolean parameterGenerators) throws IOException
	{
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("plc");
		if (taskTypes)
		{
			Element section = root.addElement("taskTypes");
			for (Object type : model.getTaskTypes())
			{
				// Each task type is cast to TaskNode; any other type fails with
				// ClassCastException.
				section.addElement("taskType").addAttribute("classPath", ((TaskNode) type).getClassPath());
			}
		}
		if (scenarios)
		{
			Element section = root.addElement("scenarios");
			// The tree's root is not written itself, only its children. load() reads back only
			// <scenario> elements here.
			AbstractInfoNode rootNode = (AbstractInfoNode) model.getScenarioTreeModel().getRoot();
			for (int i = 0; i < rootNode.getChildCount(); i++)
			{
				writeSequence(section, (TaskSequenceNode) rootNode.getChildAt(i));
			}
		}
		if (parameterGenerators)
		{
			Element section = root.addElement("parameterGenerators");
			for (Map.Entry<String, List<String>> generator : model.getDataSourceModel().getGenerators().entrySet())
			{
				Element e = section.addElement("generator").addAttribute("name", generator.getKey());
				for (String value : generator.getValue())
				{
					setText(e.addElement("value"), value);
				}
			}
		}
		try (OutputStream output = out)
		{
			XMLWriter writer = new XMLWriter(output, new OutputFormat("\t", true, "UTF-8"))
			{
				// the parser would turn a CR into a line feed, and line ends and tabs in attributes into spaces
				protected String escapeElementEntities(String text)
				{
					// A CR becomes "&#13;" in text, e.g. "a\r\nb" is written as "a&#13;" followed
					// by a literal line feed and "b".
					return super.escapeElementEntities(text).replace("\r", "&#13;");
				}

				protected String escapeAttributeEntities(String text)
				{
					// Replaced after the superclass escaping, so the inserted '&' is not escaped
					// again, e.g. a tab becomes "&#9;", not "&amp;#9;".
					return super.escapeAttributeEntities(text).replace("\r", "&#13;").replace("\n", "&#10;")
							.replace("\t", "&#9;");
				}
			};
			writer.write(doc);
			// Flushed before the try closes the stream.
			writer.flush();
		}
	}

	/**
	 * Writes a scenario (a distributor node) or a sequence with its children.
	 */
	private void writeSequence(Element parent, TaskSequenceNode seq)
	{
		// A distributor node is written as <scenario> with its distribution. Any other sequence is
		// written as <sequence>.
		boolean scenario = seq instanceof TaskSequenceDistributorNode;
		Element e = parent.addElement(scenario ? "scenario" : "sequence");
		e.addAttribute("name", seq.getName());
		// Iterations are always written, so reading back gives the same count.
		e.addAttribute("iterations", String.valueOf(seq.getIterations()));
		if (scenario)
		{
			DistributionInfo dist = ((TaskSequenceDistributorNode) seq).getDistributionInfo();
			e.addAttribute("distribution", dist.getType());
			e.addAttribute("instances", String.valueOf(dist.getInstances()));
		}
		for (int i = 0; i < seq.getChildCount(); i++)
		{
			Object child = seq.getChildAt(i);
			if (child instanceof TaskNode)
			{
				writeTask(e, (TaskNode) child);
			}
			else
			{
				writeSequence(e, (TaskSequenceNode) child);
			}
		}
	}

	private void writeTask(Element parent, TaskNode task)
	{
		Element e = parent.addElement("task");
		e.addAttribute("name", task.getName());
		e.addAttribute("classPath", task.getClassPath());
		for (Object o : task.getTaskParameters())
		{
			TaskParameter param = (TaskParameter) o;
			Element p = e.addElement("param").addAttribute("name", param.getName());
			// Values of any other type, and null, get no type attribute and read back as null.
			Object value = param.getValue();
			if (value instanceof String || value instanceof StringBuffer)
			{
				// The simple class name gives "String" or "StringBuffer", the same names readValue
				// switches on.
				p.addAttribute("type", value.getClass().getSimpleName());
				setText(p, value.toString());
			}
			else if (value instanceof Integer)
			{
				p.addAttribute("type", "Integer");
				// Digits need no Base64 check.
				p.setText(value.toString());
			}
			else if (value instanceof KeyValueVector)
			{
				p.addAttribute("type", "KeyValueVector");
				KeyValueVector kv = (KeyValueVector) value;
				for (int i = 0; i < kv.size(); i++)
				{
					Element entry = p.addElement("entry");
					setText(entry.addElement("key"), String.valueOf(kv.keyAt(i)));
					// A null value writes no value element, which reads back as null. A null key
					// is written as the text "null".
					if (kv.valueAt(i) != null)
					{
						setText(entry.addElement("value"), kv.valueAt(i).toString());
					}
				}
			}
		}
	}

	/**
	 * Sets an element's text, in Base64 when it holds characters that XML 1.0 cannot carry.
	 */
	private static void setText(Element e, String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// These are the characters XML 1.0 forbids: controls other than tab, LF and CR, plus
			// U+FFFE and U+FFFF. One such character turns the whole text into Base64.
			if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0xFFFE || c == 0xFFFF)
			{
				e.addAttribute("encoding", "base64");
				e.setText(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
				return;
			}
		}
		e.setText(text);
	}

	private static String getText(Element e)
	{
		if ("base64".equals(e.attributeValue("encoding")))
		{
			// Trimmed before decoding, so whitespace around the Base64 text does not break it.
			return new String(Base64.getDecoder().decode(e.getTextTrim()), StandardCharsets.UTF_8);
		}
		// Plain text is not trimmed, so values keep their spaces.
		return e.getText();
	}

	public boolean isScenariosInDocument()
	{
		return scenariosInDocument;
	}

	public boolean isTaskTypesInDocument()
	{
		return taskTypesInDocument;
	}

	public boolean isParameterGeneratorsInDocument()
	{
		return parameterGeneratorsInDocument;
	}
}
