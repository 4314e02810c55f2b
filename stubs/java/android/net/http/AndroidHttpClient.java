/*
 * Stand-in for android.net.http.AndroidHttpClient, which the platform no longer has: it hands
 * each request on to httpclient 4.5's DefaultHttpClient under the given user agent.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

	private DefaultHttpClient client = new DefaultHttpClient();

	private AndroidHttpClient(String user_agent) {
		HttpProtocolParams.setUserAgent(client.getParams(), user_agent);
	}

	public static AndroidHttpClient newInstance(String user_agent) {
		return new AndroidHttpClient(user_agent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
