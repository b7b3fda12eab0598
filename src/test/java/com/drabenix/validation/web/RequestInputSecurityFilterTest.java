/*
 * Builds a fresh RequestInputSecurityFilter in each test from a mocked FilterConfig and runs
 * doFilter on a mocked request. Mockito then shows whether the chain got a request, a redirect was
 * sent, or a JSON error body was written. setUp fills the init-parameter map first, and a test can
 * remove entries before calling the doFilter helper. This works because the helper stubs the
 * config from the map only when it runs. The captured request shows what the filter hands on when
 * it accepts the input.
 */
package com.drabenix.validation.web;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * Goes through {@link RequestInputSecurityFilter#init(FilterConfig)} and doFilter as a servlet container calls them,
 * with the init params of the example web app.
 */
public class RequestInputSecurityFilterTest {

	/**
	 * The filter is expected to write this body exactly as configured.
	 */
	private static final String JSON_ERROR = "{\"error\":\"refused\"}";

	/**
	 * JUnit 4 creates a new test-class instance for each test, so removing entries here does not
	 * carry over to other tests.
	 */
	private final Map<String, String> initParams = new HashMap<String, String>();
	/**
	 * The response and chain mocks are shared with the helper and are checked with verify after
	 * doFilter.
	 */
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final FilterChain chain = mock(FilterChain.class);

	@Before
	public void setUp() {
		// The helper below adds no other parameters, and any name not put here returns null from
		// getInitParameter.
		initParams.put("redirectOnErrorLocation", "/error.html");
		initParams.put("jsonErrorResponse", JSON_ERROR);
		initParams.put("canonicalizeRequestParams", "true");
		// Requests whose parameter is named "raw" are expected to pass through unchanged.
		initParams.put("bypassRequestParamNames", "raw");
		initParams.put("errorOnMultiEncodings", "true");
		initParams.put("errorOnJavascriptInParameters", "true");
	}

	/**
	 * Creates the filter inside the helper so that init sees the map as the test left it, then
	 * runs a single doFilter.
	 */
	private void doFilter(HttpServletRequest request) throws Exception {
		final FilterConfig filterConfig = mock(FilterConfig.class);
		for (Map.Entry<String, String> param : initParams.entrySet()) {
			when(filterConfig.getInitParameter(param.getKey())).thenReturn(param.getValue());
		}
		RequestInputSecurityFilter filter = new RequestInputSecurityFilter();
		filter.init(filterConfig);
		filter.doFilter(request, response, chain);
	}

	/**
	 * Reads the varargs as name/value pairs, with one value per name; an odd count throws at
	 * nameValues[i + 1]. Both the parameter map and the names come from the same map. The
	 * enumeration is one object and can be walked only once.
	 */
	private static HttpServletRequest request(String accept, String... nameValues) {
		final Map<String, String[]> params = new HashMap<String, String[]>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], new String[] {nameValues[i + 1]});
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameterMap()).thenReturn(params);
		when(request.getParameterNames()).thenReturn(Collections.enumeration(params.keySet()));
		when(request.getHeader("Accept")).thenReturn(accept);
		return request;
	}

	@Test
	public void canonicalizedParametersReachTheChainAndBypassedOnesAreUnchanged() throws Exception {
		// "%41" decodes to 'A', so q becomes "ABC", while raw is bypassed and keeps "%41BC".
		doFilter(request(null, "q", "%41BC", "raw", "%41BC"));

		// The mock never stubs getParameter, so the values read below come from whatever object
		// the filter passed on.
		ArgumentCaptor<ServletRequest> handedOn = ArgumentCaptor.forClass(ServletRequest.class);
		verify(chain).doFilter(handedOn.capture(), any(ServletResponse.class));
		assertEquals("ABC", handedOn.getValue().getParameter("q"));
		assertEquals("%41BC", handedOn.getValue().getParameter("raw"));
	}

	@Test
	public void javascriptInAParameterRedirectsToTheErrorLocation() throws Exception {
		// An "Accept" of text/html leads to the redirect rather than the JSON body.
		doFilter(request("text/html", "q", "<script>alert(1)</script>"));

		verify(response).sendRedirect("/error.html");
		verify(chain, never()).doFilter(any(ServletRequest.class), any(ServletResponse.class));
	}

	@Test
	public void javascriptInALaterValueOfAParameterRedirectsToTheErrorLocation() throws Exception {
		HttpServletRequest request = request("text/html", "q", "hello");
		// Replaces the map with two values under "q", while the names still list only "q".
		// Refusing this shows that values after the first are checked.
		when(request.getParameterMap()).thenReturn(Collections.singletonMap("q", new String[] {"hello", "<script>alert(1)</script>"}));

		doFilter(request);

		verify(response).sendRedirect("/error.html");
		verify(chain, never()).doFilter(any(ServletRequest.class), any(ServletResponse.class));
	}

	@Test
	public void multipleEncodingRedirectsToTheErrorLocation() throws Exception {
		// A null Accept header with a double-encoded value also gets the redirect.
		doFilter(request(null, "q", "%253Cb"));

		verify(response).sendRedirect("/error.html");
		verify(chain, never()).doFilter(any(ServletRequest.class), any(ServletResponse.class));
	}

	@Test
	public void jsonRequestGetsTheConfiguredJsonErrorResponse() throws Exception {
		StringWriter body = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(body));

		doFilter(request("application/json", "q", "<script>alert(1)</script>"));

		verify(response).setContentType("application/json");
		assertEquals(JSON_ERROR, body.toString());
		verify(response, never()).sendRedirect(any(String.class));
		verify(chain, never()).doFilter(any(ServletRequest.class), any(ServletResponse.class));
	}

	@Test
	public void jsonRequestWithoutConfiguredJsonErrorResponseGoesOnAsIs() throws Exception {
		// Without a JSON error body, a refused JSON request reaches the chain as the original mock
		// object, not a wrapper, and gets no redirect.
		initParams.remove("jsonErrorResponse");
		HttpServletRequest request = request("application/json", "q", "%253Cb");

		doFilter(request);

		verify(chain).doFilter(request, response);
		verify(response, never()).sendRedirect(any(String.class));
	}

	@Test(expected = RuntimeException.class)
	public void initFailsWithoutRedirectOnErrorLocation() throws Exception {
		initParams.remove("redirectOnErrorLocation");
		// No parameters are needed, because init throws before any request is handled.
		doFilter(request(null));
	}
}
