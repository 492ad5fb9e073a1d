/*
 * Callback that receives the index of a chosen list entry.
 */
package core;

public interface Drawable {
	
	void onChoice(final int n);
}
