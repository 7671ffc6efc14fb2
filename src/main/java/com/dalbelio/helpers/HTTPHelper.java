/*
 * send starts one new thread per request. That thread opens a URL connection, applies the method,
 * headers and optional body, and passes the result to native code through three JNI callbacks
 * keyed by an opaque delegate handle. The calls come in a fixed order: one with the status and
 * headers, then zero or more body chunks of up to 2048 bytes. A finished call comes last; the
 * finally block makes it on every path, including failures before any response. A delegate of 0
 * turns off all three callbacks.
 */
package com.dalbelio.helpers;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HTTPHelper {
	private static String TAG = "HTTPHelper";

	private static class HTTPRunnable implements Runnable {
		private String mUrl = null;
		private List<String> mHeaders = null;
		private String mMethod = null;
		private byte[] mData = null;
		/**
		 * Passed back unchanged to each native callback; it is never read or changed on the Java
		 * side.
		 */
		private long mNativeDelegate = 0;

		public HTTPRunnable (String url, List<String> headers, String method, byte[] data, long nativeDelegate) {
			mUrl = url;
			mHeaders = headers;
			mMethod = method;
			mData = data;
			mNativeDelegate = nativeDelegate;
		}
		
		public void run() {
			try {
				URL url = new URL(mUrl);
				HttpURLConnection con = null;
				if (url.getProtocol().toLowerCase().equals("https")) {
					con = (HttpsURLConnection) url.openConnection();
				} else {
					con = (HttpURLConnection) url.openConnection();
				}

				// Both limits are 3 seconds. A connect timeout goes to the outer catch, which
				// skips the response callback. A read timeout while the body streams hits the
				// inner catch and just ends the data chunks.
				con.setReadTimeout(3000);
				con.setConnectTimeout(3000);
				con.setRequestMethod(mMethod);
				con.setUseCaches(false);
				con.setDoInput(true);

				if(mHeaders != null) {
					for (String header : mHeaders) {
						// Each entry is split at the first colon, e.g. "Accept:text/plain" sets
						// Accept to "text/plain". Entries without a colon, or starting with one,
						// are skipped. Spaces after the colon stay in the value.
						int index = header.indexOf(':');
						if(index > 0) {
							con.setRequestProperty(header.substring(0, index), header.substring(index + 1));
						}
					}
				}

				if (mData != null) {
					// The body is written before connect. Getting the output stream already opens
					// the connection, so the later connect call has no further effect.
					con.setRequestProperty("Content-Length", "" + mData.length);
					con.setDoOutput(true);
					DataOutputStream wr = new DataOutputStream(con.getOutputStream());
					wr.write(mData);
					wr.flush();
					wr.close();
				}
				con.connect();
	
				int statusCode = con.getResponseCode();
				onResponseReceived(statusCode, GetResponseHeaders(con));

				BufferedInputStream in = null;
				try {
					// An error status carries its body on the error stream.
					in = new BufferedInputStream(statusCode >= 400 ? con.getErrorStream() : con.getInputStream());
					// The same buffer is passed on each pass with the count read, so native code
					// must copy a chunk before the next read overwrites it. The loop ends when
					// read returns -1 at end of stream.
					byte buffer[] = new byte[2048];
					int length = 0;
					while ((length = in.read(buffer)) > 0) {
						onResponseDataReceived(buffer, length);
					}
				} catch (IOException e) {
					// I/O error
				} finally {
					if (in != null) {
						in.close();
					}
				}
			} catch (Exception e) {
				// Failures from URL parsing through getResponseCode are only logged. Native code
				// learns of them just through the finished callback, with no earlier response
				// call.
				Log.i(TAG, "Request failed: " + e.toString());
			} finally {
				onConnectionFinished();
			}
		}

		private void onResponseReceived(int statusCode, List<String> headers) {
			if(mNativeDelegate != 0) {
				httpResponseReceived(mNativeDelegate, statusCode, headers);
			}
		}

		private void onResponseDataReceived(byte[] data, int dataSize) {
			if(mNativeDelegate != 0) {
				httpResponseDataReceived(mNativeDelegate, data, dataSize);
			}
		}

		private void onConnectionFinished() {
			if(mNativeDelegate != 0) {
				httpConnectionFinished(mNativeDelegate);
			}
		}
		
		private static void trustAllHosts() {
	        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
	            public X509Certificate[] getAcceptedIssuers() {
	                return null;
	            }

	            public void checkClientTrusted(X509Certificate[] chain,
	                            String authType) throws CertificateException {}

	            public void checkServerTrusted(X509Certificate[] chain,
	                            String authType) throws CertificateException {}
	        } };

	        final class NullHostNameVerifier implements HostnameVerifier {

	            public boolean verify(String hostname, SSLSession session) {
	                Log.i(TAG, "Approving certificate for "+hostname);
	                return true;
	            }

	        }

	        try {
	            HttpsURLConnection.setDefaultHostnameVerifier(new NullHostNameVerifier());

	            SSLContext sc = SSLContext.getInstance("TLS");

	            sc.init(null, trustAllCerts, new SecureRandom());

	            HttpsURLConnection.setDefaultSSLSocketFactory(  sc.getSocketFactory());

	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}

	/**
	 * Returns right away; all callbacks then run on the worker thread, not on the caller's thread.
	 */
	public static void send (String url, List<String> headers, String method, byte[] data, long nativeDelegate)
	{
		Thread worker = new Thread(new HTTPRunnable(url, headers, method, data, nativeDelegate));
		worker.start();
	}

	/**
	 * Produces the same "Name:value" form that send accepts, with no space added, e.g.
	 * "Content-Type:text/html". Iteration stops at the first index that has no key.
	 */
	private static List<String> GetResponseHeaders(HttpURLConnection connection) {
		List<String> headers = new ArrayList<String>();
		String headerName = null;
		// Index 0 holds the status line, which has no key, where the connection lists it (the JVM's does).
		int i = (connection.getHeaderFieldKey(0) == null && connection.getHeaderField(0) != null) ? 1 : 0;
		while ((headerName = connection.getHeaderFieldKey(i)) != null) {
			headers.add(headerName + ":" + connection.getHeaderField(i));
			i++;
		}
		return headers;
	}


	public native static void httpResponseReceived(long nativeDelegate, int statusCode, List<String> headers);
	public native static void httpResponseDataReceived(long nativeDelegate, byte[] data, int dataSize);
	public native static void httpConnectionFinished(long nativeDelegate);
}
