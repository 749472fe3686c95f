/*
 * Package-private constants for the label service host names and API credentials, production and
 * test.
 */
package com.obvovan.ptouch.labellink.remote;

class ServerKeys {
	static final String SERVER_URL = "api.labelservice.example";
	static final String API_KEY = "YOUR_API_KEY";
	static final String API_PWD = "YOUR_API_PASSWORD";

	static final String TEST_SERVER_URL = "api-test.labelservice.example";
}
