/*
 * A list of GL compilation results with shortcut methods. Unlike the other collections, itemAt has
 * no range check, so an out-of-range index throws IndexOutOfBoundsException.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

public class GLProgramCompilationResultsCollection extends ArrayList<GLProgramCompilationResult> {

	public GLProgramCompilationResultsCollection() {
		
	}

	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	public GLProgramCompilationResult itemAt(int index) {
		return this.get(index);
	}

	public void add (String name, String source, String message) {
		this.add(new GLProgramCompilationResult(name, source, message));
	}
}
