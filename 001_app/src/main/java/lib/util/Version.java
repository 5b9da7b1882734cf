/*
 * Parses dotted numeric version strings into an int array and orders them component by component.
 * When all shared components match, the longer version ranks higher. compareTo also accepts a
 * String, which it parses first.
 */
package lib.util;

import java.util.Arrays;
import java.util.StringTokenizer;

public class Version implements Comparable {
	
	private int[] components;
	
	protected Version() {
		// Parsing by subclass
	}
	
	public Version(String version) {
		parse(version);
	}

	protected void parse(String ver) {
		assert components == null;
		// A suffix after an underscore is dropped, so "1.6.0_45" parses as 1, 6, 0. The dash > 0
		// check keeps a leading underscore.
		final int dash = ver.indexOf('_');
		if (dash > 0) {
			// Strip release modifier
			ver = ver.substring(0, dash);
		}
		final StringTokenizer st = new StringTokenizer(ver, ".");
		components = new int[st.countTokens()];
		for (int i = 0; i < components.length; i++) {
			// Each token must be an integer after trimming, or NumberFormatException is thrown.
			components[i] = Integer.parseInt(st.nextToken().trim());
		}
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(components[0]);
		for (int i = 1; i < components.length; i++) {
			sb.append('.');
			sb.append(components[i]);
		}
		return sb.toString();
	}

	public int compareTo(Object o) {
		Version ver = null;
		if (o instanceof Version) {
			ver = (Version)o;
		}
		else {
			ver = new Version((String)o);
		}
		final int min = Math.min(components.length, ver.components.length);
		for (int i = 0; i < min; i++) {
			int diff = components[i] - ver.components[i];
			if (diff != 0) {
				return diff;
			}
		}
		// Example: 1.6 against 1.6.0 returns 2 - 3 = -1, so the two are not equal.
		return (components.length - ver.components.length);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Version)) {
			return false;
		}
		return (compareTo(obj) == 0);
	}
	
	public int hashCode() {
		// Versions that compare equal have identical arrays, so they get the same hash.
		return (components == null) ? 0 : Arrays.hashCode(components);
	}
}
