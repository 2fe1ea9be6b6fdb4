/* Stand-in for the Alloy look and feel (com.incors.plaf.alloy): only its property store. */
package com.incors.plaf.alloy;

import java.util.HashMap;
import java.util.Map;

/** Keeps the Alloy settings the tools make; the look and feel itself is not part of this stand-in. */
public final class AlloyLookAndFeel
{
	private static final Map<String, String> properties = new HashMap<>();

	private AlloyLookAndFeel()
	{
	}

	/** Stores the setting (e.g. "alloy.isPopupShadowEffectEnabled" = "false"). */
	public static void setProperty(String key, String value)
	{
		properties.put(key, value);
	}
}
