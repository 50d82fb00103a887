package net.evledex.surveys;

/**
 * Told when a MetpexServersCDS finished loading the list of servers from the CDS.
 */
public interface MetpexServersCDSListener {

	enum MetpexServersCDSDelegateFinishStatus {
		MetpexServersCDSDelegateFinishStatusSuccess,
		MetpexServersCDSDelegateFinishStatusFailure
	}

	void metpexServersCDSfinished(MetpexServersCDS servers, MetpexServersCDSDelegateFinishStatus result);
}
