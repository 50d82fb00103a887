package net.evledex.ultinavi;

/** Progress of a {@link RouteRequestJob}; the job publishes none yet. */
public class RouteRequestProgress {
}
