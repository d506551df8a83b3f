/*
 * Sends SOAP POSTs and file PUTs over HTTP or HTTPS with NTLM credentials, and hands each response
 * body to a callback on the calling thread. The full constructor writes static connection
 * settings, so every HttpHelper made afterwards, even with the empty constructor, uses the last
 * server, user, domain and protocol given. getHttpClient builds one shared client from those
 * settings on first use and keeps it until clearHttpClient drops it. Both request methods go
 * through execute, which records the request in _currentRequest so abortUrlRequest can stop it
 * from another thread, then runs the callback, releases the entity and merges the callback's own
 * error into the result.
 */
package com.vallenor.infoactivatemobile;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SOAP and file requests to the SharePoint site with NTLM. The connection settings given to the
 * full constructor are shared by every later HttpHelper, and so is one HttpClient.
 */
public class HttpHelper {
	private static final String TAG = "HttpHelper";

	/**
	 * The credentials and domain are read only when getHttpClient builds the client, so values
	 * given to a later constructor reach the NTLM login only after clearHttpClient.
	 */
	private static String _user = "";
	private static String _password = "";
	private static String _server = "";
	private static String _domain = "";
	private static boolean _https = false;
	/**
	 * Like the credentials, this is read only when the client is built; a change after the first
	 * request takes effect only after clearHttpClient.
	 */
	private static boolean _ignoreCertificates = false;
	private static DefaultHttpClient _httpClient = null;
	/**
	 * Volatile so that abortUrlRequest, on another thread, sees the request that execute stored.
	 * It holds one request only: a second execute running at the same time replaces it.
	 */
	private static volatile HttpRequestBase _currentRequest = null;

	public HttpHelper() {
	}

	/**
	 * @param server host[:port][/site path], without a scheme.
	 */
	public HttpHelper(String user, String password, String server, String domain, boolean https) {
		// These are static fields, so the values apply to every HttpHelper, including ones created
		// earlier.
		_user = user;
		_password = password;
		_server = server;
		_domain = domain;
		_https = https;
	}

	/**
	 * Shutting down the connection manager closes its pooled connections, and the null makes the
	 * next getHttpClient build a new client from the current settings. Synchronized with
	 * getHttpClient so a rebuild cannot interleave with the shutdown.
	 */
	public static synchronized void clearHttpClient() {
		if (_httpClient != null)
			_httpClient.getConnectionManager().shutdown();
		_httpClient = null;
	}

	public static void setIgnoreCertificates(boolean ignore) {
		_ignoreCertificates = ignore;
	}

	public static boolean getHttps() {
		return _https;
	}

	/**
	 * @return host[:port] of the server, without the site path.
	 */
	public String getBaseServer() {
		// Example: "host:8080/sites/a" gives "host:8080"; a server with no slash is returned
		// whole.
		int pos = _server.indexOf("/");
		return pos < 0 ? _server : _server.substring(0, pos);
	}

	private static synchronized DefaultHttpClient getHttpClient() throws Exception {
		if (_httpClient == null) {
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// The socket factory is chosen once, when the client is built. URLs without a port use
			// 80 or 443 from these schemes.
			registry.register(new Scheme("https", _ignoreCertificates ? new TrustAllSocketFactory() : SSLSocketFactory.getSocketFactory(), 443));
			HttpParams params = new BasicHttpParams();
			// The same params object goes to the connection manager and the client, and the pooled
			// manager lets several threads use the one client.
			_httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
			// Registering the "ntlm" scheme lets the client answer NTLM challenges; the
			// credentials apply to any host and realm, with an empty workstation name.
			_httpClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
			_httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new NTCredentials(_user, _password, "", _domain));
		}
		return _httpClient;
	}

	/**
	 * Trusts any certificate and host name.
	 */
	private static class TrustAllSocketFactory extends SSLSocketFactory {
		private final SSLContext _context = SSLContext.getInstance("TLS");

		public TrustAllSocketFactory() throws Exception {
			// The null keystore only satisfies the superclass constructor; the sockets themselves
			// come from _context through the two overrides below.
			super((KeyStore) null);
			_context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
		}

		@Override
		public Socket createSocket() throws java.io.IOException {
			return _context.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws java.io.IOException {
			return _context.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
	}

	/**
	 * Replaces %1%, %2%... by the values as given.
	 */
	public static String substituteEnvelopeParameters(String envelope, String[] values) {
		// Example: "<a>%1%</a><b>%2%</b>" with {"x", "y"} gives "<a>x</a><b>y</b>". Values are
		// inserted unescaped, and text put in by an earlier value is scanned again by later
		// replacements.
		for (int i = 0; i < values.length; i++)
			envelope = envelope.replace("%" + (i + 1) + "%", values[i]);
		return envelope;
	}

	public static String inputStreamToString(InputStream in) {
		// A null stream and a failed read both give "", so callers cannot tell them apart.
		if (in == null)
			return "";
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The whole body is collected as bytes and decoded once, so a UTF-8 character split
			// across two 4096-byte reads still decodes correctly.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "inputStreamToString: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Aborts the request under way, from any thread.
	 */
	public static void abortUrlRequest() {
		// The volatile field is copied once so the null check and abort() act on the same request,
		// even if execute clears the field in between.
		HttpRequestBase request = _currentRequest;
		if (request != null)
			request.abort();
	}

	/**
	 * POSTs the SOAP envelope to the server's path on the calling thread.
	 * @return null on success, else the Exception.
	 */
	public Exception PostUrlInCurrentThread(String path, String soapEnvelope, String soapAction, HttpHelperCallback callback) {
		HttpPost post = new HttpPost((_https ? "https://" : "http://") + _server + path);
		post.setHeader("SOAPAction", soapAction);
		try {
			// If building the entity fails, the exception is returned and the callback is never
			// called.
			StringEntity entity = new StringEntity(soapEnvelope, "UTF-8");
			entity.setContentType("text/xml; charset=utf-8");
			post.setEntity(entity);
		} catch (Exception e) {
			return e;
		}
		return execute(post, callback);
	}

	/**
	 * PUTs the file to the full URL on the calling thread.
	 * @return null on success, else the Exception.
	 */
	public Exception PostFileInCurrentThread(String url, String file, HttpHelperCallback callback) {
		// The URL is used whole, so its scheme and host come from the caller, not from _server or
		// _https.
		HttpPut put = new HttpPut(url);
		put.setEntity(new FileEntity(new File(file), "application/octet-stream"));
		return execute(put, callback);
	}

	/**
	 * Runs the request and hands the response body, whatever its status, to the callback (null
	 * when there is none). After an abort the callback is also told it was cancelled.
	 */
	private static Exception execute(HttpRequestBase request, HttpHelperCallback callback) {
		Exception error = null;
		HttpEntity entity = null;
		InputStream body = null;
		// Stored before the request runs, so an abort from another thread can stop the connect and
		// the read as well.
		_currentRequest = request;
		try {
			HttpResponse response = getHttpClient().execute(request);
			entity = response.getEntity();
			// A declared length of 0 leaves body null; an unknown length (-1) is still read.
			if (entity != null && entity.getContentLength() != 0)
				body = entity.getContent();
			int status = response.getStatusLine().getStatusCode();
			// Example: a 500 answer gives HttpResponseException(500, reason), while the body still
			// goes to the callback below.
			if (status < 200 || status >= 300)
				error = new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
		} catch (SSLHandshakeException e) {
			// A failed handshake is returned as SSLPeerUnverifiedException carrying the
			// handshake's message.
			error = new SSLPeerUnverifiedException(e.getMessage());
		} catch (Exception e) {
			error = e;
		}
		// Cleared only if no later request has replaced it, so a newer request can still be
		// aborted.
		if (_currentRequest == request)
			_currentRequest = null;
		callback.setInCurrentThread(true);
		try {
			// The callback must read the stream here; consumeContent below releases it. callback
			// must not be null.
			callback.callback(body);
		} finally {
			try {
				if (entity != null)
					entity.consumeContent();
			} catch (Exception e) {
				Log.e(TAG, "consumeContent: " + e.getMessage());
			}
		}
		if (request.isAborted())
			callback.onCancelled();
		// A transport or HTTP status error wins over the callback's own error.
		if (error == null)
			error = callback.getError();
		if (error != null)
			Log.e(TAG, request.getURI() + ": " + error);
		return error;
	}

	public interface HttpHelperCallback {
		public void callback(InputStream result);

		public void setInCurrentThread(boolean inThread);

		public Exception getError();

		public void onCancelled();
	}

	public static class SAXParserHandler extends DefaultHandler {
		public boolean hasMorePages = false;
	}

	/**
	 * Parses the response body with _dh, then calls finishedParsing.
	 */
	public static class SAXParserHttpCallBack implements HttpHelperCallback {
		/**
		 * While null, callback skips parsing and only calls finishedParsing.
		 */
		protected SAXParserHandler _dh = null;
		public String listName = null;
		protected boolean _inCurrentThread = false;
		protected Exception _error = null;

		public void setParserHandler(SAXParserHandler handler) {
			_dh = handler;
		}

		@Override
		public void callback(InputStream result) {
			try {
				if (result != null && _dh != null) {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					// Namespace awareness makes the handler receive namespace URIs and local names
					// for the SOAP elements.
					factory.newSAXParser().parse(result, _dh);
				}
			} catch (Exception e) {
				// A parse error is kept and reaches the caller through getError, unless execute
				// already has a transport or status error.
				_error = e;
			}
			// Called after every response, including an empty body or a failed parse, so
			// subclasses can finish their work in one place.
			finishedParsing();
		}

		@Override
		public void setInCurrentThread(boolean inThread) {
			_inCurrentThread = inThread;
		}

		@Override
		public Exception getError() {
			return _error;
		}

		public void finishedParsing() {
		}

		@Override
		public void onCancelled() {
		}
	}

	/**
	 * Ignores the body, so execute returns only transport and status errors; the entity is still
	 * consumed by execute.
	 */
	public static class EmptyHttpHelperCallback implements HttpHelperCallback {
		@Override
		public void callback(InputStream result) {
		}

		@Override
		public void setInCurrentThread(boolean inThread) {
		}

		@Override
		public Exception getError() {
			return null;
		}

		@Override
		public void onCancelled() {
		}
	}
}
