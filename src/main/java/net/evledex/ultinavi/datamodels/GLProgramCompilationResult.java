/*
 * Holds the name, source and message from one GL program compilation. The no-argument constructor
 * leaves all three fields null.
 */
package net.evledex.ultinavi.datamodels;

public class GLProgramCompilationResult {
	
	public String Name;
	public String Source;
	public String Message;
	
	public GLProgramCompilationResult() {
		super();
		this.Name = null;
		this.Source = null;
		this.Message = null;
	}
	
	public GLProgramCompilationResult(String name, String source, String message) {
		super();
		this.Name = name;
		this.Source = source;
		this.Message = message;
	}

}
