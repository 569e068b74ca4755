/*
 * Logs a warning that names a deprecated attribute together with its replacement.
 */
package com.lorroza.android.note.ui.view;

import com.lorroza.android.commons.util.Logger;

public class Utils {

	private static final Logger LOG = new Logger(Utils.class);

	public static void warnDeprecation(String depreacted, String replacement) {
		LOG.warn("You're using the deprecated " + depreacted + " attr, please switch over to " + replacement);
	}
}
