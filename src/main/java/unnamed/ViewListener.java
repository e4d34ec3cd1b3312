/*
 * Callback for a ParticleSystem view being added, laid out, sent a key code, or removed.
 */
package unnamed;

public abstract interface ViewListener {
	public abstract void onViewAdded(ParticleSystem view);

	public abstract void onViewLayout(ParticleSystem view, int[] fonts, int[] commands);

	public abstract boolean onViewKey(ParticleSystem view, int code, Point minSize, Point maxSize);

	public abstract void onViewRemoved(ParticleSystem view);
}
