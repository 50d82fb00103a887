/*
 * Receives an sbImageView's layout pass: the changed flag and four int bounds.
 */
package net.evledex.ultinavi.controls;

public interface sbImageViewListener {
	void onSbImageViewLayout(sbImageView view, boolean changed, int l, int t, int r, int b);
}
