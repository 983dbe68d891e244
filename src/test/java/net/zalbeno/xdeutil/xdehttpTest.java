/*
 * Tests xdehttp against an in-process JDK HttpServer bound to a free loopback port, started once
 * for the class and stopped after it. Each context returns a fixed status, body or redirect, or
 * echoes what the request carried into a static field or into the reply. A test can then compare
 * xdehttp's returned text and its status, header and length getters with known values. The tests
 * share the server, but each creates its own xdehttp.
 */
package net.zalbeno.xdeutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class xdehttpTest
{
	private static final String BODY = "line1\nline2\n";
	private static HttpServer server;
	private static String base;
	/**
	 * Written by the server thread in the FormCapture context and read by the test after
	 * sendRequest has returned.
	 */
	private static String lastQuery;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		serve("/page", 200, BODY, null);
		serve("/error", 500, "broken\n", null);
		serve("/moved", 302, "", base + "/page");
		// 100 lines of 11 characters each, used by the retrieve-limit test.
		serve("/long", 200, "0123456789\n".repeat(100), null);
		// A length of 0 makes the server use chunked encoding, so this response has no
		// Content-Length header.
		server.createContext("/chunked", x -> { x.sendResponseHeaders(200, 0); x.getResponseBody().write(BODY.getBytes()); x.close(); });
		server.createContext("/servlet/FormCapture", x -> { lastQuery = x.getRequestMethod() + " " + x.getRequestURI().getQuery(); reply(x, 200, "thanks\n"); });
		// Replies with the byte count of the request body, spread over two lines.
		server.createContext("/post", x -> reply(x, 200, "len=" + x.getRequestBody().readAllBytes().length + "\nend\n"));
		server.start();
	}

	private static void serve (String path, int code, String body, String location)
	{
		server.createContext(path, x -> {
			if (location != null)
				x.getResponseHeaders().add("Location", location);
			reply(x, code, body);
		});
	}

	private static void reply (HttpExchange x, int code, String body) throws java.io.IOException
	{
		byte[] b = body.getBytes("UTF-8");
		x.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		// For this server, -1 means no body and 0 would mean chunked, so an empty body must pass
		// -1.
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
	}

	@Test
	public void sendRequestReturnsBodyAndHeaders() throws Exception
	{
		xdehttp h = new xdehttp();
		assertEquals(BODY, h.sendRequest(base + "/page"));
		assertEquals(200, h.getURLStatusCode());
		assertEquals("OKAY", h.getURLStatus());
		assertEquals("text/html; charset=UTF-8", h.getContentType());
		assertTrue(h.ishtmlFile());
		assertEquals(BODY.length(), h.getContentLength());
		assertTrue(h.getPageDate().getTime() > 0);
	}

	@Test
	public void mainsFormIsSentAsGet() throws Exception
	{
		xdehttp h = new xdehttp();
		assertEquals("thanks\n", h.sendRequest(base + "/servlet/FormCapture?fromurl=regUtility&Comments=ABC"));
		assertEquals("GET fromurl=regUtility&Comments=ABC", lastQuery);
	}

	@Test
	public void statusOnMissingPageAndServerError() throws Exception
	{
		xdehttp h = new xdehttp();
		// No context matches /missing, so the server's own 404 reply is used.
		assertEquals("", h.sendRequest(base + "/missing"));
		assertEquals(404, h.getURLStatusCode());
		assertEquals("Page not found", h.getURLStatus());
		assertEquals("", h.sendRequest(base + "/error"));
		assertEquals(500, h.getURLStatusCode());
		// For other error codes, the status text is expected to hold a full stack trace: the
		// exception message first, then tab-indented frames.
		assertTrue(h.getURLStatus(), h.getURLStatus().startsWith("java.io.IOException: Server returned HTTP response code: 500"));
		assertTrue(h.getURLStatus(), h.getURLStatus().contains("\tat net.zalbeno.xdeutil.xdehttp.sendRequest("));
	}

	@Test
	public void sendRequestFollowsLocation() throws Exception
	{
		// Redirect following is a static, JVM-wide setting. Turning it off makes xdehttp's own
		// Location handling answer, and the finally block restores it for the other tests.
		HttpURLConnection.setFollowRedirects(false);
		try
		{
			xdehttp h = new xdehttp();
			assertEquals(BODY, h.sendRequest(base + "/moved"));
			// The referer kept is the URL the redirect came from.
			assertEquals(base + "/moved", h.getUseReferer());
		}
		finally
		{
			HttpURLConnection.setFollowRedirects(true);
		}
	}

	@Test
	public void sendRequestStopsAfterMaxRetrieve() throws Exception
	{
		xdehttp h = new xdehttp();
		h.setMaxRetrieve(25);
		// Reading stops at a line boundary. After two lines, 22 characters have been read, which
		// is under 25, so a third line is taken, giving 33.
		assertEquals("0123456789\n".repeat(3), h.sendRequest(base + "/long"));
	}

	@Test
	public void getUrlContentCountsTextWithoutContentLength() throws Exception
	{
		xdehttp h = new xdehttp();
		assertEquals(BODY, h.getUrlContent(base + "/chunked"));
		// With no Content-Length header, the length is expected to be the count of characters
		// read, here 12.
		assertEquals(BODY.length(), h.getContentLength());
	}

	@Test
	public void getReaderStaysOpenUntilCloseReader() throws Exception
	{
		xdehttp h = new xdehttp();
		BufferedReader r = h.getReader(base + "/page");
		// The no-argument getReader returns the reader opened by the call above. That reader stays
		// open until closeReader, which also clears it.
		assertSame(r, h.getReader());
		assertEquals("line1", r.readLine());
		h.closeReader();
		assertNull(h.getReader());
	}

	@Test
	public void getBinaryReadsBodyAndGivesEmptyForMissingPage() throws Exception
	{
		xdehttp h = new xdehttp();
		assertEquals(BODY, h.getBinary(base + "/page"));
		assertEquals("", h.getBinary(base + "/missing"));
	}

	@Test
	public void dohttppostSendsLatin1AndJoinsLines() throws Exception
	{
		// The single non-ASCII character is one byte in ISO-8859-1, so the body is 6 bytes; the
		// two reply lines are joined with no separator.
		assertEquals("len=6end", new xdehttp().dohttppost(base + "/post", "name=\u00e9"));
	}

	@Test
	public void urlHelpers()
	{
		assertEquals("http://a.example/z.html", new xdehttp().fixURL("http://a.example/x/y.html", "../z.html"));
		// The scheme, port and path are removed.
		assertEquals("www.example.com", xdehttp.parseDomainName("http://www.example.com:8080/a"));
		assertEquals("abc", xdehttp.getvalue("abc|def"));
		// getvalue gives null when nothing precedes the bar.
		assertNull(xdehttp.getvalue("|def"));
	}
}
