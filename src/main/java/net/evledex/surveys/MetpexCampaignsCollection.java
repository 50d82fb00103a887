/*
 * Keeps a list of campaigns parsed from XML and can fill itself from an HTTP endpoint.
 * loadFromServer starts an HttpRequest with this collection as its delegate, and the result comes
 * back through processHttpRequestResult. That method parses the body with loadFromXmlString and
 * then reports success or failure to the delegate, if one is set. Parsing clears the list first,
 * so a null string, an unparseable document or a missing campaigns root leaves it empty.
 */
package net.evledex.surveys;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import net.evledex.protocols.HttpRequest;
import net.evledex.protocols.HttpRequestParams;
import net.evledex.protocols.HttpRequestResult;
import net.evledex.protocols.HttpRequestResultListener;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetpexCampaignsCollection extends ArrayList<MetpexCampaign> implements HttpRequestResultListener {

	private static final long serialVersionUID = 6341870623942630338L;
	public MetpexCampaignsCollectionListener delegate = null;
	private ByteArrayOutputStream httpData = null;
	private HttpRequest httpRequest = null;
	public String httpBody;
	public Object tag;
	
	public void empty() {
		clear();
	}
	
	public int count() {
		return size();
	}

	public MetpexCampaign itemAt(int aIndex) {
        return get(aIndex);
	}
	
	/**
	 * Linear search that returns the first campaign whose Key equals aKey, or null when none does.
	 */
	public MetpexCampaign itemWithKey(String aKey) {
		MetpexCampaign result;
		Iterator<?> Iterator = iterator();
		while (Iterator.hasNext()) {
			result = (MetpexCampaign) Iterator.next();
			if (result.Key.equals(aKey)) {
				return result;
			} 
		}
        return null;
	}

	public void loadFromXmlString(String xmlString) {
		clear();

		if (xmlString ==  null) {
			return;
		}
		
		Document doc = XmlUtils.getDomElement(xmlString); 
		if (doc == null) {
			return;
		}

		Element elementRoot = XmlUtils.getFirstElement(doc, "campaigns");
		if (elementRoot == null) return;
		// getElementsByTagName collects campaign elements at any depth below the root, in document
		// order.
		NodeList xmlcampaigns = elementRoot.getElementsByTagName("campaign");

	    MetpexCampaign campaign;
	    for (int i = 0; i < xmlcampaigns.getLength(); i++) {
	    	campaign = MetpexCampaign.campaignFromXmlElement((Element) xmlcampaigns.item(i)); 
	         this.add(campaign);
	    }
	}
	
	/**
	 * Resets the buffers and request state for a fresh load; the parsed list is replaced only when
	 * the result handler runs.
	 */
	public void loadFromServer(String endpoint) {
		httpData = null;
		httpData = new ByteArrayOutputStream();
		httpBody = null;
		
		httpRequest = null;
		httpRequest = new HttpRequest();
		httpRequest.delegate = this;

		HttpRequestParams httpRequestParams = new HttpRequestParams();
		httpRequestParams.url = endpoint;
		
		httpRequest.execute(httpRequestParams);
	}
	
	@Override
	public void processHttpRequestResult(HttpRequestResult httpRequestResult) {
		// On failure the current list is kept as it is, and only the failure status is reported.
		if (httpRequestResult.success) {
			loadFromXmlString(httpRequestResult.httpBody);
			if (this.delegate != null)
				this.delegate.metpexCampaignsCollectionfinished(this, MetpexCampaignsCollectionListener.MetpexCampaignsCollectionDelegateFinishStatus.MetpexCampaignsCollectionDelegateFinishStatusSuccess);
		} else {
			if (this.delegate != null)
				this.delegate.metpexCampaignsCollectionfinished(this, MetpexCampaignsCollectionListener.MetpexCampaignsCollectionDelegateFinishStatus.MetpexCampaignsCollectionDelegateFinishStatusFailure);
		}
	}

}
