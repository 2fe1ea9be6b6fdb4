/* Stand-in for the IDE IT utility library (com.ideit.util): command line option parsing. */
package com.ideit.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses a command line by a spec of space-separated options: <code>$x</code> is an
 * option <code>-x value</code>, <code>%x</code> a flag <code>-x</code>.
 */
public class ArgParser
{
	private final Set<String> valued = new HashSet<String>();
	private final Set<String> flags = new HashSet<String>();

	public ArgParser(String spec)
	{
		for (String s : spec.trim().split("\\s+")) {
			if (s.startsWith("$")) {
				valued.add(s.substring(1));
			} else if (s.startsWith("%")) {
				flags.add(s.substring(1));
			}
		}
	}

	/**
	 * Parses the arguments; those that are not options are the plain arguments.
	 * @throws IllegalArgumentException on an unknown option or a missing value
	 */
	public Arguments parse(String[] args)
	{
		Map<String, String> opts = new HashMap<String, String>();
		List<String> plain = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			String name = args[i].length() > 1 && args[i].startsWith("-") ? args[i].substring(1) : null;
			if (name == null) {
				plain.add(args[i]);
			} else if (flags.contains(name)) {
				opts.put(name, "true");
			} else if (!valued.contains(name)) {
				throw new IllegalArgumentException("Unknown option: " + args[i]);
			} else if (i + 1 == args.length) {
				throw new IllegalArgumentException("Missing value for option: " + args[i]);
			} else {
				opts.put(name, args[++i]);
			}
		}
		return new Arguments(opts, plain);
	}
}
