/* Stand-in for the IDE IT utility library (com.ideit.util): parsed command line. */
package com.ideit.util;

import java.util.List;
import java.util.Map;

/**
 * The result of {@link ArgParser#parse}: option values, flags and the plain arguments.
 */
public class Arguments
{
	private final Map<String, String> opts;
	private final List<String> args;

	Arguments(Map<String, String> opts, List<String> args)
	{
		this.opts = opts;
		this.args = args;
	}

	public String getOpt(String name, String def)
	{
		String v = opts.get(name);
		return v == null ? def : v;
	}

	/**
	 * Returns whether the flag was given.
	 */
	public boolean getBoolOpt(String name)
	{
		return opts.containsKey(name);
	}

	public int numArgs()
	{
		return args.size();
	}

	public String getArg(int i)
	{
		return args.get(i);
	}
}
