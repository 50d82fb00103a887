package net.evledex.ultinavi;

/** Receives the outcome of a {@link RouteRequestJob}, on the UI thread. */
public interface RouteRequestListener {
	void onRouteRequestFinished(RouteRequestResult result);

	/** progress may be null when the job published no value. */
	void onRouteRequestProgress(RouteRequestProgress progress);
}
