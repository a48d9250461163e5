/*
 * Accepts file names of the form encodedName-WxH.xml or encodedName-WxH-kbopen.xml, where W and H
 * are digits, for one profile name.
 */
package com.zalvevik.gba.settings;

import android.net.Uri;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

final class ProfileFileFilter implements FilenameFilter {

	private final String prefix;
	private final Pattern pattern;

	public ProfileFileFilter(String profileName) {
		// The profile name is URI-encoded, so for "My Pad" a file named "My%20Pad-800x480.xml"
		// matches.
		prefix = Uri.encode(profileName) + "-";
		pattern = Pattern.compile("[0-9]+x[0-9]+(-kbopen)?\\.xml");
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith(prefix) && pattern.matcher(filename.substring(prefix.length())).matches();
	}

}
