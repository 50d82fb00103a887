/*
 * Callback CurrentState calls after a successful refresh is saved.
 */
package net.evledex.ultinavi.social.models;

public interface CurrentStateListener {
    void currentStateUpdatedFromCloud(CurrentState state);
}
