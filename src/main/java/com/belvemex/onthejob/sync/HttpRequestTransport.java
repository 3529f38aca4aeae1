/*
 * Sends RequestFactory payloads to the server as one blocking UTF-8 JSON POST with the given
 * cookie, and reports each outcome to the receiver. Only an HTTP 200 whose body does not start
 * with '<' counts as success. A body starting with '<' fails with "sync_login_request", any other
 * status fails with its reason phrase, and a thrown exception fails with its message.
 */
package com.belvemex.onthejob.sync;

import com.google.web.bindery.requestfactory.shared.RequestTransport;
import com.google.web.bindery.requestfactory.shared.ServerFailure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequestTransport implements RequestTransport {

	private final boolean enabled = false;
	private final URI uri;
	private final String cookie;

	public HttpRequestTransport(URI uri, String cookie) {

		this.uri = uri;
		this.cookie = cookie;
	}

	@Override
	public void send(String payload, final TransportReceiver receiver) {

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost();
		// Turns off the Expect: 100-continue handshake, so the body is sent with the headers
		// instead of waiting for an interim reply.
		post.getParams().setBooleanParameter("http.protocol.expect-continue",
				false);
		post.setHeader("Content-Type", "application/json;charset=UTF-8");
		post.setHeader("Cookie", cookie);
		post.setURI(uri);
		try {
			post.setEntity(new StringEntity(payload, "UTF-8"));
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any other status, including other 2xx codes such as 204, is treated as a failure.
			if (HttpURLConnection.HTTP_OK == statusCode) {
				String rpcPayload = readResponse(response.getEntity()
						.getContent());
				if (isSignInRedirect(rpcPayload)) {
					receiver.onTransportFailure(new ServerFailure("sync_login_request"));
				} else {
					receiver.onTransportSuccess(rpcPayload);
				}
			} else {
				receiver.onTransportFailure(new ServerFailure(response.getStatusLine().getReasonPhrase()));
			}
		} catch (RuntimeException e) {
			// This also catches read errors, which readResponse rethrows as RuntimeException.
			receiver.onTransportFailure(new ServerFailure(e.getMessage()));
		} catch (ClientProtocolException e) {
			receiver.onTransportFailure(new ServerFailure(e.getMessage()));
		} catch (UnsupportedEncodingException e) {
			receiver.onTransportFailure(new ServerFailure(e.getMessage()));
		} catch (IOException e) {
			receiver.onTransportFailure(new ServerFailure(e.getMessage()));
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8 and always closes it; throws a RuntimeException if reading
	 * fails with an IOException.
	 */
	private String readResponse(InputStream stream) {
	  try {
	      ByteArrayOutputStream baos = new ByteArrayOutputStream(200 * 1024);
	      byte[] buffer = new byte[200 * 1024];
	      int read;
	      // The loop ends only when read returns -1 at end of stream. A zero-length read just
	      // loops again.
	      do {
	        read = stream.read(buffer);
	        if (read > 0) {
	          baos.write(buffer, 0, read);
	        }
	      } while (read >= 0);
	      return baos.toString("UTF-8");
	    } catch (UnsupportedEncodingException e) {
	      throw new RuntimeException(
	          "The JVM does not support the compiler's default encoding.", e);
	    } catch (IOException e) {
	      throw new RuntimeException(e.getMessage(), e);
	    } finally {
	      try {
			  stream.close();
	      } catch (IOException e) {
	        // Ignore
	      }
	    }
	  }
	
	/**
	   * Detects an HTML page (such as a sign-in page) returned instead of
	   * the expected JSON payload.
	   */
	  private static boolean isSignInRedirect(String payload) {
	    // For example, "<html>..." gives true, while "" or "[{...}]" gives false.
	    return payload != null && payload.length() > 0 && payload.charAt(0) == '<';
	  }

}
