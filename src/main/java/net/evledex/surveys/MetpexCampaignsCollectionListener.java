package net.evledex.surveys;

/**
 * Told when a MetpexCampaignsCollection finished loading the campaigns of a server.
 */
public interface MetpexCampaignsCollectionListener {

	enum MetpexCampaignsCollectionDelegateFinishStatus {
		MetpexCampaignsCollectionDelegateFinishStatusSuccess,
		MetpexCampaignsCollectionDelegateFinishStatusFailure
	}

	void metpexCampaignsCollectionfinished(MetpexCampaignsCollection sender, MetpexCampaignsCollectionDelegateFinishStatus status);
}
