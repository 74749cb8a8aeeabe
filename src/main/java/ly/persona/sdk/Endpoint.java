package ly.persona.sdk;

/**
 * Base URLs for the SDK's servers; OfferWallAd builds its widget URL on PERSONA. Each is a setting
 * (setUrl): tests and the start point them at stand-ins on this machine.
 */
public enum Endpoint {
	MOCK    ("https://mock.com"),
	DEV     ("http://203.0.113.10:3000/api"),
	PROD    ("https://sdk.offers.example/api"),
	PERSONA ("https://offers.example");

	private String url;

	Endpoint(String receivedUrl) {
		url = receivedUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
