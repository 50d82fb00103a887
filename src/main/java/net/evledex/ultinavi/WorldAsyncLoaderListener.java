package net.evledex.ultinavi;

/** Told when a {@link WorldAsyncLoader} has been cancelled or has finished loading, on the UI thread. */
public interface WorldAsyncLoaderListener {
	void WorldAsyncLoaderCancelled(WorldAsyncLoader caller);

	void WorldAsyncLoaderFinished(WorldAsyncLoader caller);
}
