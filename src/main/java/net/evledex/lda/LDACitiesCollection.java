/*
 * Declares an empty class in this package, with no fields or methods.
 */
package net.evledex.lda;

public class LDACitiesCollection {
	
}
