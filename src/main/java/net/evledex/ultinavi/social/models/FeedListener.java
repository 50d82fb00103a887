/*
 * Callback Feed calls after a successful refresh is saved.
 */
package net.evledex.ultinavi.social.models;

public interface FeedListener {
    void feedUpdatedFromCloud(Feed feed);
}
