package com.brinoro.tools.ant;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.EnumeratedAttribute;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * Ant task that runs .plc scenario files through the runner class. The runner is loaded by name
 * with its own class loader, so the runner and its tasks come from the given classpath.
 */
public class ScenarioRunnerAntTask
		extends MatchingTask {

	/**
	 * Name of the class to load in order to execute the runner.
	 */
	private final static String RUNNER_CLASS = "com.brinoro.tools.runner.ScenarioRunner";

	/**
	 * The file property.
	 */
	private File file;
	/**
	 * Set the files directory attribute.
	 */
	private File dir;
	/**
	 * Set log level, INFO when not set.
	 */
	private LogLevel verboseLogLevel = (LogLevel) EnumeratedAttribute.getInstance(LogLevel.class, "INFO");
	/**
	 * Set log level for the task. Output of the task. ERROR when not set.
	 */
	private LogLevel taskLogLevel = (LogLevel) EnumeratedAttribute.getInstance(LogLevel.class, "ERROR");
	/**
	 * Boolean weather the scenario should stop if test case fails.
	 */
	private boolean stopOnError = false;
	/**
	 * Boolean weather the build should stop if test case fails.
	 */
	private boolean failOnError = false;
	/**
	 * The class path to use when retrieving classes to execute.
	 */
	private Path classpath;

	/**
	 * Specific file to be runned. Only this file will be loaded.
	 *
	 * @param file Specific file to execute.
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Sets the directory containing the desired test case files. There can be
	 * mutliple files in this directory. If the includes/excludes attibutes are
	 * used then only those that match will be used.
	 *
	 * @param dir The scenario file directory.
	 */
	public void setDir(File dir) {
		this.dir = dir;
	}

	/**
	 * Set log level of the test case executor.
	 *
	 * @param level OFF, ERROR, INFO or DEBUG.
	 */
	public void setVerbose(LogLevel level) {
		verboseLogLevel = level;
	}

	/**
	 * Set log level for the test case. This shed light on output from task.
	 *
	 * @param level OFF, ERROR, INFO or DEBUG.
	 */
	public void setTaskLog(LogLevel level) {
		taskLogLevel = level;
	}

	/**
	 * If true then the scenario shall stop at first test case that fails.
	 *
	 * @param stopOnError True if scenario should stop after test case failed.
	 */
	public void setStopOnError(boolean stopOnError) {
		this.stopOnError = stopOnError;
	}

	/**
	 * If true then the build shall crash when a test case fails. Default is
	 * false.
	 *
	 * @param fail True if build shall crash when a test case fail.
	 */
	public void setFailOnError(boolean fail) {
		failOnError = fail;
	}

	/**
	 * Set the classpath to be used for loading the runner.
	 *
	 * @param classpath The classpath to be used for loading the runner.
	 */
	public void setClasspath(Path classpath) {
		// Repeated classpath settings add up instead of replacing each other.
		if (this.classpath == null) {
			this.classpath = classpath;
		} else {
			this.classpath.append(classpath);
		}
	}

	/**
	 * Create a new Path object to be composed.
	 *
	 * @return The path to create.
	 */
	public Path createClasspath() {
		if (classpath == null) {
			classpath = new Path(getProject());
		}

		return classpath.createPath();
	}

	/**
	 * Adds a reference to a classpath defined elsewhere.
	 *
	 * @param r Reference to another classpath defined elsewhere.
	 */
	public void setClasspathRef(Reference r) {
		// The reference fills a new nested path, so it adds to the classpath rather than replacing
		// it.
		createClasspath().setRefid(r);
	}

	/**
	 * Executes this task.
	 *
	 * @throws BuildException If build failed.
	 */
	public void execute() throws BuildException {

		// Validate task arguments
		validate();

		log("options: "
				+ "verbose=" + verboseLogLevel.getValue() + " "
				+ "tasklog=" + taskLogLevel.getValue(), Project.MSG_VERBOSE);

		// Retrieve al files
		String[] paths = getPaths();

		// Create a class loader containing all locations of the classpath
		AntClassLoader cl = getClassLoader();

		// Get an instance of the ScenarioRunner class
		try {
			// BuildException and SecurityException pass through unchanged. Anything else, Errors
			// included, is wrapped in a BuildException.
			Class runnerClass = getScenarioRunnerClass(cl);

			executeScenarioRunner(runnerClass, cl, paths,
					verboseLogLevel.getTaskLogLevel(), taskLogLevel.getTaskLogLevel(),
					stopOnError, failOnError);

		} catch (BuildException e) {
			throw e;
		} catch (SecurityException e) {
			throw e;
		} catch (Throwable e) {
			throw new BuildException(e);
		} finally {
			// Runs after a failure too: it restores the thread's context loader and releases the
			// loader's files.
			cl.resetThreadContextLoader();
			cl.cleanup();
		}

	}

	/**
	 * Validate all different combinations of attributes are acceptable.
	 */
	private void validate() throws BuildException {
		if (file != null) {
			// Only one of them is given
			if (dir != null) {
				throw new BuildException("dir and file are mutually exclusive");
			}
			// A single file becomes the fileset's only file, and its directory becomes the scan
			// root. A file with no parent directory leaves dir null and fails below.
			fileset.setFile(file);
			dir = file.getParentFile();
		}

		// Must at least have some directory
		if (dir == null) {
			throw new BuildException("dir attribute must be set!");
		}

		// Must be a directory
		if (!dir.exists()) {
			throw new BuildException("dir does not exist!");
		} else if (!dir.isDirectory()) {
			throw new BuildException("dir is not a directory!");
		}
	}

	/**
	 * Returns all files that can be loaded as scenarios.
	 * @return all files that can be loaded as scenarios.
	 */
	private String[] getPaths() throws BuildException {
		// The includes and excludes of the matching task apply relative to dir.
		DirectoryScanner ds = super.getDirectoryScanner(dir);
		String[] fileNames = ds.getIncludedFiles();

		boolean error = false;

		// Filter out all directories and checks file access
		List<String> pathList = new ArrayList<>();
		// Unusable files are logged and skipped. The build fails only with failOnError, after
		// every file has been checked.
		for (String fileName : fileNames) {
			File plcFile = new File(dir, fileName);

			// Check if file can be loaded
			String errorMsg = null;
			if (!plcFile.exists()) {
				errorMsg = "File: " + plcFile + " does not exist";
			} else if (!plcFile.canRead()) {
				errorMsg = "File: " + plcFile + " can not be read";
			} else if (!plcFile.isFile()) {
				errorMsg = "File: " + plcFile + " is not a file";
			}

			// Add path name to list of names
			if (errorMsg == null) {
				pathList.add(plcFile.getPath());
			}

			// Check if we can behave cleanly
			if (errorMsg != null) {
				error = true;
				log(errorMsg, Project.MSG_ERR);
			}
		}

		if (error && failOnError) {
			throw new BuildException("can not load all files");
		}

		return pathList.toArray(new String[pathList.size()]);
	}

	/**
	 * Create a class loader containing all the class paths.
	 *
	 * @return A class loader containing all unit classes.
	 */
	private AntClassLoader getClassLoader() {

		// Create combined class path.
		if (classpath != null) {
			// Use user supplied class path only.
			log("using user supplied classpath: " + classpath, Project.MSG_VERBOSE);
			// With a user classpath the system classpath is left out. Without one, only the system
			// classpath is used.
			classpath = classpath.concatSystemClasspath("ignore");
		} else {
			// Use system class path
			classpath = new Path(getProject());
			classpath = classpath.concatSystemClasspath("only");
			log("using system classpath: " + classpath, Project.MSG_VERBOSE);
		}

		// Create class loader
		AntClassLoader cl = new AntClassLoader(getProject().getCoreLoader(),
				getProject(), classpath, false);

		// Put class loader as context loader
		cl.setThreadContextLoader();

		// The loader looks in its own classpath before the core loader (parentFirst false). It
		// stays the thread's context loader until execute() resets it.
		return cl;
	}

	/**
	 * Get the class instance of the ScenarioRunner class.
	 *
	 * @return The class reference of the ScenarioRunner class.
	 */
	private Class getScenarioRunnerClass(ClassLoader cl) {

		try {
			// Loaded through the new loader, so the runner sees the given classpath rather than
			// this task's loader.
			return cl.loadClass(RUNNER_CLASS);
		} catch (ClassNotFoundException ex) {
			throw new BuildException("Can't find class: " + RUNNER_CLASS
					+ ". Make sure you have it in your classpath");
		}

	}

	/**
	 * Executes the ScenarioRunner with it's arguments set in the method.
	 *
	 * @param clazz Instance of the ScenarioRunner main class.
	 * @param cl The class loader
	 * @param paths All paths to PLC files.
	 * @param verbose Log level of the runner.
	 * @param taskLog Log level of the tasks.
	 * @param stopOnError True if the scenario should stop after a failed test case.
	 * @param failOnError True if the build should fail when the execution fails.
	 */
	private void executeScenarioRunner(Class clazz, ClassLoader cl, String[] paths,
			int verbose, int taskLog, boolean stopOnError, boolean failOnError) throws BuildException {
		Object ret;
		Method method;

		//
		// Get an instance of the execute method of the ScenarioRunner.
		//
		try {
			// Must match the runner's static execute(String[], int, int, boolean, ClassLoader)
			// exactly. failOnError is not passed; it is applied here to the return value.
			Class[] paramTypes = new Class[]{
					String[].class, int.class, int.class, boolean.class,
					ClassLoader.class
			};

			method = clazz.getDeclaredMethod("execute", paramTypes);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new BuildException("Can't find: " + RUNNER_CLASS
					+ ".execute() method?");
		}

		//
		// Execute the execute method of the ScenarioRunner
		//
		try {
			// The int and boolean arguments are boxed; invoke unboxes them to the primitive
			// parameter types.
			Object[] args = new Object[]{
					paths,
					verbose, taskLog, stopOnError,
					cl
			};

			// The null target is for a static method. An exception thrown inside the runner
			// arrives wrapped in InvocationTargetException and is kept as the cause.
			ret = method.invoke(null, args);
		} catch (Throwable ex) {
			throw new BuildException("Can't execute: " + RUNNER_CLASS
					+ ".execute() method.", ex);
		}

		//
		// Check result
		//
		int rc = ((Integer) ret).intValue();
		// A return of 0 counts as success. Any other value fails the build only with failOnError,
		// and is otherwise only logged.
		if (rc != 0) {
			String errMsg = "Execution of scenario failed.";
			if (failOnError) {
				throw new BuildException(errMsg);
			} else {
				log(errMsg, Project.MSG_ERR);
			}
		}

	}

	/**
	 * Enumerated log levels. Used as task attribute for the log level to be set.
	 */
	public static class LogLevel
			extends EnumeratedAttribute {
		public String[] getValues() {
			return new String[]{"OFF", "ERROR", "INFO", "DEBUG"};
		}

		/**
		 * Get task log level
		 */
		int getTaskLogLevel() {
			// The index follows getValues(): OFF, ERROR, INFO, DEBUG. A larger number logs fewer
			// messages.
			switch (getIndex()) {
				case 0:
					return Integer.MAX_VALUE; //Priority.OFF;
				case 1:
					return 40000; //Priority.ERROR;
				case 2:
					return 20000; //Priority.INFO;
				case 3:
					return 10000; //Priority.DEBUG;
			}
			// Any other index, such as -1 for an attribute never set, means OFF.
			return Integer.MAX_VALUE; //Priority.OFF;
		}
	}
}
