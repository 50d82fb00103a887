package net.evledex.ultinavi.util;

public class evledexLoggerCreateNewFileResult {
	/** The path of the new logger file. */
	public String recordFile;
}
