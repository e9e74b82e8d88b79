/*
 * Extends LifecycleHook with paired callbacks for attach and detach, pause and resume, and start
 * and stop, each receiving the LifecycleSource.
 */
package unnamed;

public interface LifecycleListener extends LifecycleHook {
	void onAttached(LifecycleSource source);
	void onDetached(LifecycleSource source);
	
	void onPaused(LifecycleSource source);
	void onResumed(LifecycleSource source);
	
	void onStarted(LifecycleSource source);
	void onStopped(LifecycleSource source);
}
