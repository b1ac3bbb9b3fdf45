/*
 * Abstract lifecycle owner that defines the lifecycle events and the ordered states from DESTROYED
 * to RESUMED, leaving subclasses to report the current state and to add or remove StateObservers.
 */
package app.core;

import java.util.concurrent.atomic.AtomicReference;

public abstract class Lifecycle {
	private AtomicReference<Object> state = new AtomicReference<>();
	
	public static enum Event {
		ON_CREATE,
		ON_START,
		ON_RESUME,
		ON_PAUSE,
		ON_STOP,
		ON_DESTROY,
		ON_ANY
	}
	
	public static enum State {
		DESTROYED,
		INITIALIZED,
		CREATED,
		STARTED,
		RESUMED
	}
	
	public abstract State getCurrentState();
	
	public abstract void addObserver(StateObserver observer);
	
	public abstract void removeObserver(StateObserver observer);
}
