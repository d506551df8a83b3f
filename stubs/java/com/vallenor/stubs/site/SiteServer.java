/*
 * Serves the in-memory site over HTTP and HTTPS on loopback, with both listeners sharing one
 * handler and one daemon thread pool. Each request is logged, may wait on the hold latch, and must
 * pass NTLM before SharePointService answers it. Calls into the service run under a lock on the
 * SiteData object, so one request at a time changes the site. start sets site and service before
 * either listener starts, so no request sees them unset. NTLM state is keyed by remote address and
 * local port, so a reused connection stays authenticated without sending Authorization again.
 */
package com.vallenor.stubs.site;

/*
 * Stand-in for the SharePoint site and the licence service, which can't be had here. One server
 * on 127.0.0.1 with an HTTP port and an HTTPS port (a self-signed certificate made by the JDK's
 * keytool at start). Every request must pass NTLM (NTLMv2 checked against the users of the data
 * file); the requests are then answered by SharePointService from the site held in memory.
 *
 * Start: SiteServer.start(dataFile, httpPort, httpsPort) (0 = a free port), or main with
 * [httpPort [httpsPort [dataFile]]], which prints the address to type on the login page.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
	private static final String STORE_PASSWORD = "changeit";

	private final HttpServer http;
	private final HttpsServer https;
	private final ExecutorService executor;
	private SiteData site;
	private SharePointService service;
	/** NTLM state of each open connection: the challenge sent on it, then the user it proved. */
	private final Map<String, Object> connections = new ConcurrentHashMap<>();
	private final List<String> log = new ArrayList<>();
	private boolean stopped;
	private volatile CountDownLatch hold = new CountDownLatch(0);

	private SiteServer(int httpPort, int httpsPort) throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "site-stand-in");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", this::handle);
			s.setExecutor(executor);
		}
	}

	public static SiteServer start(File dataFile, int httpPort, int httpsPort) throws Exception {
		SiteServer s = new SiteServer(httpPort, httpsPort);
		s.site = new SiteData(dataFile, "http://127.0.0.1:" + s.httpPort());
		s.service = new SharePointService(s.site);
		s.http.start();
		s.https.start();
		return s;
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	/** The address to type on the login page, e.g. http://127.0.0.1:8080/sites/capture. */
	public String siteUrl(boolean secure) {
		return (secure ? "https://127.0.0.1:" + httpsPort() : "http://127.0.0.1:" + httpPort()) + site.sitePath;
	}

	/** The site's state, as requests have left it. */
	public SiteData site() {
		return site;
	}

	/** "METHOD path" of each request as it arrived (each NTLM leg counts). */
	public List<String> log() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** While held, requests arrive but get no answer (a slow site); at most 30 s. */
	public void hold(boolean on) {
		CountDownLatch h = hold;
		hold = new CountDownLatch(on ? 1 : 0);
		h.countDown();
	}

	/** Ends the site (again is no harm): nothing listens on its ports after. */
	public synchronized void stop() {
		if (stopped)
			return;
		stopped = true;
		hold(false);
		http.stop(0);
		https.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) {
		try {
			synchronized (log) {
				log.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
			}
			hold.await(30, TimeUnit.SECONDS);
			byte[] body = ex.getRequestBody().readAllBytes();
			SiteData.User user = authenticate(ex);
			if (user == null)
				return;
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host;
			SharePointService.Response r;
			synchronized (site) {
				r = service.handle(ex.getRequestMethod(), ex.getRequestURI().getPath(),
						ex.getRequestHeaders().getFirst("SOAPAction"), body, base);
			}
			byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
			if (r.contentType != null)
				ex.getResponseHeaders().set("Content-Type", r.contentType);
			ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		} catch (IOException e) {
			// The client went away (an aborted request).
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * NTLM, as IIS does it: a connection is authenticated by the Type-1/Type-2/Type-3 legs and
	 * then stays so. Answers 401 itself and returns null when the request may not go on.
	 */
	private SiteData.User authenticate(HttpExchange ex) throws Exception {
		String key = ex.getRemoteAddress() + ">" + ex.getLocalAddress().getPort();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Object state = connections.get(key);
		if (auth == null && state instanceof SiteData.User)
			return (SiteData.User) state;
		connections.remove(key);
		if (auth != null && auth.regionMatches(true, 0, "NTLM ", 0, 5)) {
			byte[] msg = Base64.getDecoder().decode(auth.substring(5).trim());
			int type = Ntlm.type(msg);
			if (type == 1) {
				byte[] challenge = Ntlm.newChallenge();
				connections.put(key, challenge);
				// The Type-2 message names the first user's domain as its target, while a real
				// server names its own domain there.
				SiteData.User first = site.users.get(0);
				byte[] type2 = Ntlm.type2(challenge, first.domain, "SITE");
				unauthorized(ex, "NTLM " + Base64.getEncoder().encodeToString(type2));
				return null;
			}
			if (type == 3 && state instanceof byte[]) {
				SiteData.User user = Ntlm.verify(msg, (byte[]) state, site.users);
				if (user != null) {
					connections.put(key, user);
					return user;
				}
			}
		}
		unauthorized(ex, "NTLM");
		return null;
	}

	/** 401 with an empty body, keeping the connection open for the next leg. */
	private static void unauthorized(HttpExchange ex, String challenge) throws Exception {
		ex.getResponseHeaders().set("WWW-Authenticate", challenge);
		ex.sendResponseHeaders(401, -1);
	}

	/** A TLS context with a self-signed certificate for 127.0.0.1, made by keytool. */
	private static SSLContext selfSignedContext() throws Exception {
		Path dir = Files.createTempDirectory("site-tls");
		File store = dir.resolve("server.p12").toFile();
		try {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD,
					"-keypass", STORE_PASSWORD, "-noprompt").redirectErrorStream(true).start();
			String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
				throw new IllegalStateException("keytool failed: " + output);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, STORE_PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, STORE_PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} finally {
			store.delete();
			dir.toFile().delete();
		}
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
		File data = new File(args.length > 2 ? args[2] : "stubs/site-data.xml");
		SiteServer s = start(data, httpPort, httpsPort);
		System.out.println("SharePoint site and licence service stand-in (data: " + data + ")");
		System.out.println("Server to type on the login page: " + s.siteUrl(false));
		System.out.println("                        or (self-signed certificate): " + s.siteUrl(true));
		for (SiteData.User u : s.site.users)
			System.out.println("User: " + u.domain + "\\" + u.name + "   Password: " + u.password);
		System.out.println("Stop with Ctrl+C.");
		Thread.currentThread().join();
	}
}
