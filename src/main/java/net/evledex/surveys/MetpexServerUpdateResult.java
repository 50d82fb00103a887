package net.evledex.surveys;

/**
 * Counts of servers that are new, deleted or updated in a newer CDS list than the local one.
 */
public class MetpexServerUpdateResult {

	public int numOfNew = 0;
	public int numOfDeleted = 0;
	public int numOfUpdated = 0;

	public boolean hasAnyChange() {
		return numOfNew > 0 || numOfDeleted > 0 || numOfUpdated > 0;
	}
}
