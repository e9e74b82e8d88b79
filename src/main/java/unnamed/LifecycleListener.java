/*
 * Extends LifecycleHook with paired callbacks for attach and detach, pause and resume, and start
 * and stop, each receiving the LifecycleSource.
 */
package unnamed;

public interface LifecycleListener extends LifecycleHook {
	void onAttached(LifecycleSource e);
	void onDetached(LifecycleSource e);
	
	void onPaused(LifecycleSource e);
	void onResumed(LifecycleSource e);
	
	void onStarted(LifecycleSource e);
	void onStopped(LifecycleSource e);
}
