/*
 * Fetches a questionnaire from a web service. The caller sets servicePoint, variableGroup and the
 * optional query fields, then calls getQuestionnaire, which builds the URL and starts an
 * HttpRequest with this object as its delegate. processHttpRequestResult later passes the response
 * body, or null on failure, to the listener in delegate. The request is a GET unless
 * previousAnswers is set; in that case it becomes a POST that carries the previous answers as
 * parameters.
 */
package net.evledex.surveys;

import java.io.ByteArrayOutputStream;

import net.evledex.protocols.HttpRequest;
import net.evledex.protocols.HttpRequestParams;
import net.evledex.protocols.HttpRequestResult;
import net.evledex.protocols.HttpRequestResultListener;
import net.evledex.ultinavi.classes.UrlBuilder;

public class MetpexWSClient implements HttpRequestResultListener {

	public MetpexWSClientListener delegate = null;

	public MetpexLeg.TransportType targetTransportType;
	public String servicePoint;
	public String organizationID;
	public String previousAnswers;
	public String previousAnswers2;
	public String campaignKey;
	public String campaignIdentifier;
	public String userGroupQuestionnaireKey;
	public MetpexSurvey.VariableGroup variableGroup;

	private ByteArrayOutputStream httpData = null;
	private HttpRequest httpRequest = null;
	public String httpBody = null;

	public MetpexWSClient(){
		reset();
	}

	/**
	 * Restores the defaults for a new query; delegate and variableGroup are not changed.
	 */
	public void reset() {
		organizationID="YOUR_ORGANIZATION_ID";
		targetTransportType = MetpexLeg.TransportType.All;

		previousAnswers = null;
		previousAnswers2 = null;
		campaignKey = null;
		campaignIdentifier = null;
		userGroupQuestionnaireKey = null;

		servicePoint = null;

		httpData = null;
		httpBody = null;
	}

	public void getQuestionnaire() {
		httpData = null;
		httpData = new ByteArrayOutputStream();

		httpBody = null;
		httpRequest = null;

		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.setBaseUrl(servicePoint);
		urlBuilder.addParam("fmt", "xml");
		// The vg parameter is always sent; the others follow only when their fields are set.
		urlBuilder.addParam("vg", MetpexSurvey.VariableGroup.toCode(variableGroup));
		
		if (campaignKey!=null)
			urlBuilder.addParam("campaignkey", campaignKey);
		if (campaignIdentifier!=null)
			urlBuilder.addParam("campaignIdentifier", campaignIdentifier);
		if (userGroupQuestionnaireKey!=null)
			urlBuilder.addParam("ugqkey", userGroupQuestionnaireKey);
		// The parameter is sent only for one specific transport type, with its value being ToInt()
		// + 1; for example, ToInt() of 0 is sent as "1".
		if (targetTransportType!=MetpexLeg.TransportType.Unknown && targetTransportType!=MetpexLeg.TransportType.All)
			urlBuilder.addParam("ttransmode", String.format("%d", targetTransportType.ToInt() + 1));


		httpRequest = new HttpRequest();
		httpRequest.delegate = this;

		HttpRequestParams request = new HttpRequestParams();
		request.url = urlBuilder.toString();

		// The method depends only on previousAnswers, so previousAnswers2 is sent only together
		// with it.
		if (previousAnswers == null) {
			httpRequest.methodPost = false;
		} else {
			httpRequest.methodPost = true;
			request.addParam("previousAnswers", previousAnswers);
			if (previousAnswers2 != null)
				request.addParam("previousAnswers2", previousAnswers2);
		}

		httpRequest.execute(request);
	}


	@Override
	public void processHttpRequestResult(HttpRequestResult result) {
		if (result.success) {
			if (delegate != null)
				delegate.metpexWSClientReturnedXml(this, result.httpBody);
		} else {
			if (delegate != null)
				delegate.metpexWSClientReturnedXml(this, null);
		}
	}

}
