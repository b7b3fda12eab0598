/*
 * Stubs header and cookie values on a mocked request, sets up a SecurityConfig through its
 * setters, and reads the values back through SecurityRequestWrapper. The asserts check that the
 * wrapper decodes values and that bypassed names keep their raw text.
 */
package com.drabenix.validation.web;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Builds the wrapper programmatically, with a {@link SecurityConfig} made through its setters as its Javadoc shows.
 */
public class SecurityRequestWrapperTest {

	@Test
	public void headersAndCookiesAreCanonicalizedAndBypassedNamesKept() {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getHeaderNames()).thenReturn(Collections.enumeration(Arrays.asList("X-Echo", "Authorization")));
		// Each stubbed enumeration is one object that can be walked only once, and lower-case
		// names are not stubbed at all. The repeated reads below therefore pass only if the
		// wrapper answers from values it holds itself.
		when(request.getHeaders("X-Echo")).thenReturn(Collections.enumeration(Arrays.asList("%41BC", "%44EF")));
		when(request.getHeaders("Authorization")).thenReturn(Collections.enumeration(Arrays.asList("%41BC")));
		when(request.getCookies()).thenReturn(new Cookie[] {new Cookie("echo", "%41BC"), new Cookie("JSESSIONID", "%41BC")});

		SecurityConfig config = new SecurityConfig();
		config.setErrorOnMultiEncodings(true);
		config.setCanonicalizeHeaderParams(true);
		config.setCanonicalizeCookieParams(true);
		// Names in these bypass sets are kept as they arrived: "Authorization" for headers and
		// "JSESSIONID" for cookies.
		config.setBypassHeaderParamNames(new HashSet<String>(Arrays.asList("Authorization")));
		config.setBypassCookieParamNames(new HashSet<String>(Arrays.asList("JSESSIONID")));

		SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request, config);

		assertEquals("ABC", wrapper.getHeader("X-Echo"));
		assertEquals(Arrays.asList("ABC", "DEF"), Collections.list(wrapper.getHeaders("X-Echo")));
		// header names are case-insensitive
		assertEquals("ABC", wrapper.getHeader("x-echo"));
		assertEquals(Arrays.asList("ABC", "DEF"), Collections.list(wrapper.getHeaders("x-echo")));
		assertEquals("%41BC", wrapper.getHeader("Authorization"));
		Cookie[] cookies = wrapper.getCookies();
		// The cookies keep the order of the request, so index 0 is the decoded "echo" and index 1
		// is the bypassed session cookie.
		assertEquals("ABC", cookies[0].getValue());
		assertEquals("%41BC", cookies[1].getValue());
	}
}
