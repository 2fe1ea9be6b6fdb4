/*
 * Loads scenario XML files and runs each scenario in them for its configured number of iterations,
 * printing per-scenario results and a final pass/fail list. main turns the options into log4j
 * level integers, registers the system task types through init, then calls execute, which loads
 * each file with loadXml and makes one ScenarioRunner per model. Each runner's executeScenarios
 * adds into one shared TaskSummary. The executor calls taskExecuted on this runner for each task,
 * and that callback fills the errors buffer and abort flag that the iteration loop reads. The exit
 * code is 0 when nothing failed, 1 when any task failed or timed out, and 2 on an aborted load.
 */
package com.brinoro.tools.runner;

import com.ideit.util.ArgParser;
import com.ideit.util.Arguments;
import com.brinoro.task.datasource.DataSourceModel;
import com.brinoro.task.distribution.DistributionInfo;
import com.brinoro.task.log.Log;
import com.brinoro.task.log.Log4JImpl;
import com.brinoro.task.log.LogHandler;
import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.TaskSequenceDistributorNode;
import com.brinoro.task.result.BasicTaskResult;
import com.brinoro.task.result.TaskExecutionError;
import com.brinoro.task.result.TaskPath;
import com.brinoro.task.result.TaskPathElement;
import com.brinoro.task.result.TaskSummary;
import com.brinoro.task.runtime.BasicResultHandler;
import com.brinoro.task.runtime.BasicTaskRuntime;
import com.brinoro.task.runtime.ExecutorListener;
import com.brinoro.task.runtime.PreparedScenario;
import com.brinoro.task.runtime.TaskException;
import com.brinoro.task.runtime.exec.ScenarioExecutor;
import com.brinoro.task.runtime.exec.ScenarioPreparer;
import com.brinoro.task.tasks.SystemTasksHandler;
import com.brinoro.task.xml.XmlManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Executes scenarios.
 * Scenarios with a distribution other than none are skipped.
 */
public class ScenarioRunner implements ExecutorListener
{
	/**
	 * Log4j level integer. Output is printed when verbose <= the message level, so DEBUG prints
	 * the most and OFF prints nothing.
	 */
	int verbose;
	ScenarioModel scenarioModel;
	/**
	 * Set by taskExecuted and checked after each iteration. It is reset at the start of each
	 * executeScenarios call.
	 */
	boolean abort;
	/**
	 * Replaced for each scenario, so the printed errors belong only to the scenario just run.
	 */
	StringBuffer errors;
	ScenarioPreparer preparer;

	ScenarioExecutor executor;
	/**
	 * Zero-based iteration counter, shared with taskExecuted so failures can be labelled with
	 * their iteration.
	 */
	int currIter;
	
	/**
	 * Constructor
	 * @param verbose Runner verbose level (log4j level value, e.g. Level.INFO_INT).
	 * @param taskLog Task log level (log4j level value).
	 * @param scenarioModel Scenario to execute.
	 * @param stopOnError The execution of the scenario is aborted on error.
	 * @param logger Task logger, or null to log to the console.
	 */ 
	public ScenarioRunner(int verbose, int taskLog, ScenarioModel scenarioModel, 
			boolean stopOnError, Log logger)
	{
		this.verbose = verbose;
		this.scenarioModel = scenarioModel;
		preparer = new ScenarioPreparer(ScenarioModel.getTaskClassLoader());
		
		// With no logger given, task logging goes to a console handler.
		if (logger == null) {
			logger = LogHandler.createLogger("ScenarioRunner");
			LogHandler.addConsoleHandler(logger, "%d{HH:mm:ss} %-5p - %m%n");
		}
		BasicTaskRuntime taskRuntime = 
			new BasicTaskRuntime("ScenarioRunner", new HashMap(), 
					logger, Executors.newCachedThreadPool());
		
		executor = new ScenarioExecutor(taskRuntime, new BasicResultHandler(),
				true);
		executor.getTaskRuntime().getLog().setLogLevel(taskLog);
		// Registers this runner so taskExecuted receives every task result.
		executor.addExecutorListener(this);
		// taskExecuted reads this flag back to decide whether a failure aborts the run.
		executor.getTaskRuntime().setStopOnError(stopOnError);
	}

	public static ScenarioModel loadXml(String path) throws IOException
	{
		XmlManager xmlManager = new XmlManager();
		try (FileInputStream in = new FileInputStream(path)) {
			xmlManager.load(in);
			return xmlManager.getScenarioModel();
		} catch (Exception ex) {
			throw new IOException("load failed: " + ex.getMessage());
		}
	}

	/**
	 * Execute the scenarios (the whole test).
	 * Each scenario is executed the number of iterations given by
	 * its distribution.
	 */
	public void executeScenarios(TaskSummary totalSummary)
	{
		abort = false;
		AbstractInfoNode rootNode = 
			(AbstractInfoNode)scenarioModel.getScenarioTreeModel().getRoot();
		int noOfScenarios = rootNode.getChildCount();
		
		DataSourceModel dataSourceModel = 
			scenarioModel.getDataSourceModel();
		try {
			// Each child of the tree root is taken to be a scenario node.
			for (int i=0; i<noOfScenarios; i++) {
				TaskSequenceDistributorNode scenNode = 
					(TaskSequenceDistributorNode)rootNode.getChildAt(i);
				DistributionInfo dist = scenNode.getDistributionInfo();
				int numIter = dist.getInstances();
				// skip scenarios that have a distribution other than none,
				// infinite or 0 iterations
				if (!dist.getType().equals("none")) {
					trace(Level.INFO_INT, "Skipping '" + scenNode.getName() + "': " + "distribution '"
							+ dist.getType() + "' not possible in runner");
					continue;
				}
				// Integer.MAX_VALUE is the instance count that marks infinite iterations.
				if (numIter==Integer.MAX_VALUE) {
					trace(Level.INFO_INT, "Skipping scenrio: '" + scenNode.getName() + 
							"' - infinite iterations not possible in runner");
					continue;
				}
				if (numIter==0) {
					trace(Level.INFO_INT, "Skipping scenario: '" + scenNode.getName() + 
							"' - 0 iterations");
					continue;
				}
				try {
					preparer.init(scenNode, dataSourceModel);
					PreparedScenario prepScenario = preparer.prepare();
					if (verbose<=Level.INFO_INT)
						System.out.print("Executing " + numIter + " '" + scenNode.getName() + "' ... ");
					// Iterate
					executor.clear();
					errors = new StringBuffer();
					long time0 = System.currentTimeMillis();
					// abort stops the remaining iterations. For example, with stopOnError set and
					// numIter 5, a failure in the second iteration ends the loop after it.
					for (currIter=0; currIter<numIter; currIter++) {
						prepScenario.applyDynParams();
						executor.execute(prepScenario.getScenarioExecNode(), false);
						if (abort) { break; }
					}
					long execTime = System.currentTimeMillis() - time0;
					// list single summary for the scenario
					TaskSummary ts = executor.listScenarioSummaries().get(0);
					// add to total summary
					totalSummary.addTaskSummary(ts);

					long numOk = ts.getTasksOkCount();
					long numFail = ts.getTasksFailedCount();
					long numTimeout = ts.getTasksTimedoutCount();
					if (verbose<=Level.INFO_INT) {
						System.out.print(execTime + " [ms], " + numOk + " OK, " + 
								numFail + " failed, " +
								numTimeout + " timeout");
						if (abort) { System.out.print(" (aborting)"); }
					}
					if (verbose<=Level.INFO_INT)
						System.out.println();
					if (verbose<=Level.ERROR_INT) {
						if (errors.length()>0) {
							System.out.print(errors);
						}
					}
					// An abort also skips the remaining scenarios of this model. The finally block
					// still closes the data source.
					if (abort) { return; }
				} catch (com.brinoro.task.runtime.TaskException ex) {
					ex.printStackTrace();
					trace(Level.ERROR_INT, "Execute " + scenNode.getName() + " failed: " + ex);
				}
			}
		} finally {
		// The data source is closed once, after all scenarios or an early return.
		dataSourceModel.close(); }
	}

	/**
	 * Called for each executed task; collects the errors of failed tasks.
	 */
	public void taskExecuted(BasicTaskResult result)
	{
		TaskExecutionError tee = result.getExecutionError();
		if (tee != null) {
			// abort becomes true only when stopOnError is set, so failures without it are recorded
			// but the run goes on.
			abort = executor.getTaskRuntime().isStopOnError();
			if (verbose<=Level.ERROR_INT) {
				TaskPathElement[] taskPathArr = result.getTaskPath().getPath();
				// Add iteration to path for the first object in path
				taskPathArr[0] = new TaskPathElement(taskPathArr[0].getName(), currIter+1);
				TaskPath path = new TaskPath(taskPathArr);
				errors.append("Task failed: ").append(path.getUniquePathName()).append(": ");
				errors.append(tee.getErrorMessage()).append('\n');	
			}
			// The stack trace is added only at DEBUG. Since DEBUG also passes the ERROR check, the
			// message line always comes first.
			if (verbose<=Level.DEBUG_INT) {
				errors.append(tee.getStackTrace()).append('\n');
			}
		}
	}
	
	/**
	 * For example, with verbose at INFO, both INFO and ERROR messages print, because their level
	 * integers are not lower than INFO's.
	 */
	private void trace(int level, String msg)
	{
		if (verbose<=level) {
			System.out.println(msg);
		}
	}
	
	private static void usage()
	{
		String usage = 
			"Usage: \n" +
			"runner [-v   OFF | ERROR | INFO | DEBUG]   (runner verbose level)\n" +
			"       [-log OFF | ERROR | INFO | DEBUG]   (task log level)\n" +
			"       [-se]                               (stop execution within scnario on error)\n" +
			"       <scenario file> ...                 (scenario files to execute)\n" +
			"\n" +
			"Default is '-v INFO -log ERROR'.";
		System.out.println(usage);
		// Exits with status 2, so callers never continue after usage().
		System.exit(2);
	}

	private static void init(int verbose, ClassLoader cl)
	{
		// A null class loader leaves the current task class loader in place.
		if (cl != null) {
			ScenarioModel.setTaskClassLoader(cl);
		}
		ScenarioModel.setSystemTaskTypes(SystemTasksHandler.getSystemTaskTypes());
		ScenarioModel.setGenericTasksMapping(SystemTasksHandler.getGenericTasksMapping());
		// Only warns; execution continues with whatever task types did load.
		if (!ScenarioModel.isSystemTaskTypesVerified() && verbose<=Level.ERROR_INT) {
			System.out.println("Warning: one or more system tasks could not be loaded");
		}
	}

	/**
	 * --- API METHOD which can be called from a test class with a java app.
	 */
	public static int execute(String[] paths, int verbose, int taskLog, boolean stopOnError, 
			ClassLoader cl, Log logger)
	{
		// One summary collects the scenario summaries from all files.
		TaskSummary totalSummary = new TaskSummary("Total", 1);
		long numErrors = 0;
		for (String path: paths) {
			ScenarioModel scenarioModel;
			try {
				scenarioModel = loadXml(path);
			} catch (java.io.IOException ioe) {
				if (verbose<=Level.ERROR_INT) {
					System.out.println(ioe.getMessage());
				}
				if (stopOnError) {
					if (verbose<=Level.ERROR_INT)
						System.out.println("Aborting execution.");
					// With stopOnError set, a load failure ends the run at once and no summary is
					// printed.
					return 2;
				}
				// Without stopOnError, a load failure counts as one error and the remaining files
				// still run.
				numErrors++;
				scenarioModel = null;
			}
			if (scenarioModel != null) {
				ScenarioRunner runner = new ScenarioRunner(verbose, taskLog, scenarioModel, stopOnError, logger);
				runner.executeScenarios(totalSummary);
			}
		}
		// Just print a summary
		List<TaskSummary> summaries = totalSummary.getSummaries();
		for (TaskSummary summary: summaries) {
			// Both failed and timed-out tasks count toward the error total.
			numErrors += summary.getTasksFailedCount() + summary.getTasksTimedoutCount();
			if (verbose<=Level.ERROR_INT) {
				System.out.print(summary.getName());
				if (summary.getTasksFailedCount()==0 && summary.getTasksTimedoutCount()==0) {
					System.out.println("\tOk");
				} else {
					System.out.println("\tFailed");
				}
				// Full summary with all tasks listed
				if (verbose<=Level.DEBUG_INT) {
					System.out.println(summary);
				}
			}
		}
		// Any load error, failed task or timed-out task gives 1.
		return (numErrors==0 ? 0 : 1);
	}
	
	/**
	 * --- API METHOD which can be called from a test class with a java app.
	 */
	public static int execute(String[] paths, int verbose, int taskLog, boolean stopOnError, ClassLoader cl)
	{
		// Registers the class loader and system task types before running. Callers of the
		// six-argument variant must have done this themselves.
		init(verbose, cl);
		return execute(paths, verbose, taskLog, stopOnError, cl, null);
	}
	
	public static void init(int verbose)
	{
		init(verbose, null);
	}

	/**
	 * Convenience method which can be called from other app.
	 */
	public static int execute(String path, int verbose, int taskLog, boolean stopOnError, Logger log4jLogger)
	{
		// Wraps the log4j logger so task logs go through it, and runs a single file with no class
		// loader.
		Log logger = new Log4JImpl(log4jLogger);
		return execute(new String[] {path}, verbose, taskLog, stopOnError, null, logger);
	}
	

	/**
	 * --- COMMAND METHOD which can be called from a command prompt.
	 * inits once
	 * executes 1+ scens
	 * @param args
	 */
	public static void main(String[] args)
	{
		// v and log take values and se is a flag, as read below by getOpt and getBoolOpt.
		ArgParser parser = new ArgParser("$v $log %se"); 
		Arguments a = null;
		try {
			a = parser.parse(args);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			usage();
			return;
		}
		// Maps the names to log4j level integers case-insensitively. An unknown name calls
		// usage(), which exits.
		int verbose = Level.INFO_INT;
		String verboseStr = a.getOpt("v", "INFO");
		if (verboseStr.equalsIgnoreCase("OFF")) {
			verbose = Level.OFF_INT;
		} else if (verboseStr.equalsIgnoreCase("ERROR")) {
			verbose = Level.ERROR_INT;
		} else if (verboseStr.equalsIgnoreCase("INFO")) {
			verbose = Level.INFO_INT;
		} else if (verboseStr.equalsIgnoreCase("DEBUG")) {
			verbose = Level.DEBUG_INT;
		} else {
			usage();
		}
		String taskLogStr = a.getOpt("log", "ERROR");
		int taskLog = Level.ERROR_INT;
		if (taskLogStr.equalsIgnoreCase("OFF")) {
			taskLog = Level.OFF_INT;
		} else if (taskLogStr.equalsIgnoreCase("ERROR")) {
			taskLog = Level.ERROR_INT;
		} else if (taskLogStr.equalsIgnoreCase("INFO")) {
			taskLog = Level.INFO_INT;
		} else if (taskLogStr.equalsIgnoreCase("DEBUG")) {
			taskLog = Level.DEBUG_INT;
		} else {
			usage();
		}
		boolean stopOnError = a.getBoolOpt("se");
		int n = a.numArgs();
		// With no scenario file given, usage() exits with status 2.
		if (n<1) { usage(); }
		String[] paths = new String[n];
		for (int i=0; i<n; i++) {
			paths[i] = a.getArg(i);
		}
		init(verbose, null);
		int rc = execute(paths, verbose, taskLog, stopOnError, null, null);
		// The process exit code is execute's result: 0, 1 or 2.
		System.exit(rc);
	}

}
