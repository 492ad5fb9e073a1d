package core;

public interface Drawable {
	
	void setOffset(final int n);
}
