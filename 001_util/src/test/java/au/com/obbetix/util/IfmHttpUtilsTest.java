/*
 * Tests IfmHttpUtils in three parts. It posts to a local HTTP server and reads back the status
 * code, builds a context base URL from a mocked servlet request, and resolves a named value
 * through a chain of sources: a forced value, then header, map, cookie and parameter, then a
 * fallback.
 */
package au.com.obbetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class IfmHttpUtilsTest {

	@Test
	public void postReturnsTheStatusAndDeliversTheBody() throws Exception {
		final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			// Replies 202 to /accepted and 404 to any other path; a length of -1 sends no response
			// body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/accepted") ? 202 : 404, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals(202, IfmHttpUtils.post(base + "/accepted", "order=1"));
			// The handler runs on the server's own thread, so the body is taken from a queue with
			// a timeout instead of being read at once.
			assertEquals("order=1", bodies.poll(5, TimeUnit.SECONDS));
			assertEquals(404, IfmHttpUtils.post(base + "/gone", "x"));
			// A string that is not a URL yields -1 rather than an exception.
			assertEquals(-1, IfmHttpUtils.post("not a url", "x"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void contextBaseUrl() {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getProtocol()).thenReturn("HTTP/1.1");
		when(request.getServerName()).thenReturn("shop.example");
		when(request.getServerPort()).thenReturn(8080);
		when(request.getContextPath()).thenReturn("/store");
		// True appends the context path; false keeps only the scheme, host and port. Each result
		// ends with a slash.
		assertEquals("http://shop.example:8080/store/", IfmHttpUtils.getContextBaseUrl(request, true));
		assertEquals("http://shop.example:8080/", IfmHttpUtils.getContextBaseUrl(request, false));

		// Port 80 is left out of the URL, and an empty server name becomes localhost.
		when(request.getServerPort()).thenReturn(80);
		when(request.getServerName()).thenReturn("");
		assertEquals("http://localhost/store/", IfmHttpUtils.getContextBaseUrl(request, true));
		// an application at the root context
		when(request.getContextPath()).thenReturn("");
		assertEquals("http://localhost/", IfmHttpUtils.getContextBaseUrl(request, true));
		// a secure request keeps its scheme
		when(request.getScheme()).thenReturn("https");
		when(request.getServerPort()).thenReturn(8443);
		assertEquals("https://localhost:8443/", IfmHttpUtils.getContextBaseUrl(request, true));
	}

	@Test
	public void valueFromForcedHeaderAlternativeCookieParameterOrFallback() {
		String header = IfmHttpUtils.Headers.USERNAME;
		HttpServletRequest request = mock(HttpServletRequest.class);
		Map<String, String> alternative = Collections.singletonMap(header, "fromMap");

		assertEquals("forced", IfmHttpUtils.getValueFromForcedOrRequest("user", request, "forced", header));

		when(request.getHeader(header)).thenReturn("fromHeader");
		// The header is taken before the map; in the next case a blank header is passed over and
		// the map entry is used.
		assertEquals("fromHeader", IfmHttpUtils.getValueFromForcedOrRequest("user", request, alternative, " ", header, null));

		when(request.getHeader(header)).thenReturn(" ");
		assertEquals("fromMap", IfmHttpUtils.getValueFromForcedOrRequest("user", request, alternative, null, header, null));

		when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("other", "x"), new Cookie(header, "fromCookie") });
		// Among the cookies, only the one whose name matches the header name counts.
		assertEquals("fromCookie", IfmHttpUtils.getValueFromForcedOrRequest("user", request, null, header));

		when(request.getCookies()).thenReturn(null);
		when(request.getParameter(header)).thenReturn("fromParameter");
		assertEquals("fromParameter", IfmHttpUtils.getValueFromForcedOrRequest("user", request, null, header));

		when(request.getParameter(header)).thenReturn(null);
		assertEquals("old", IfmHttpUtils.getValueFromForcedOrRequest("user", request, null, header, "old"));
		// With every source empty, the optional last argument is returned, or null when there is
		// none.
		assertNull(IfmHttpUtils.getValueFromForcedOrRequest("user", request, null, header));

		// A plain ServletRequest has no headers or cookies, yet the lookup still reaches the
		// parameter and the fallback steps.
		ServletRequest plain = mock(ServletRequest.class);
		assertNull(IfmHttpUtils.getValueFromForcedOrRequest("user", plain, null, header));
		assertEquals("old", IfmHttpUtils.getValueFromForcedOrRequest("user", plain, null, header, "old"));
	}
}
