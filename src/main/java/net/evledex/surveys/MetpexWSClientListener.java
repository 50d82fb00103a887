package net.evledex.surveys;

/**
 * Told when a MetpexWSClient request ended: the questionnaire XML, or null when the request failed.
 */
public interface MetpexWSClientListener {

	void metpexWSClientReturnedXml(MetpexWSClient client, String xml);
}
