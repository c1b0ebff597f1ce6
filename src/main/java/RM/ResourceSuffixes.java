/*
 * Path suffixes appended to the archive prefix; each array index is an entry index.
 */
package RM;

public interface ResourceSuffixes {

	public final static String[] suffixes = new String[] { "/i", "/s", "/so",
			"/t", "/m" };
}
