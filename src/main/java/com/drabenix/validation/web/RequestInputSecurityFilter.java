/*
 * Checks each incoming request before it reaches the rest of the filter chain. init builds a
 * SecurityConfig from the filter's init parameters. doFilter wraps the request in a
 * SecurityRequestWrapper that canonicalizes its input, then, if configured, tests the canonical
 * parameter values against every JavascriptPatternEnum pattern. A failure in either step gets the
 * configured JSON body for clients that accept JSON, or a redirect for everyone else. The request
 * goes down the chain only if nothing was written to the response.
 */
package com.drabenix.validation.web;

import com.drabenix.validation.util.JavascriptPatternEnum;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class RequestInputSecurityFilter implements Filter {

	private static final Logger              LOGGER     = Logger.getLogger(RequestInputSecurityFilter.class);
	/**
	 * Built once in init and shared by every request; doFilter depends on init having run first.
	 */
	private transient SecurityConfig                   securityConfig;
	private static final String              JSON_TYPE  = "application/json";
	
	
	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {

		// Stays the original request if the wrapper constructor throws, so a JSON client with no
		// configured error body is passed on unwrapped in that case but wrapped when only the
		// javascript check failed.
		ServletRequest canonicalRequest = request;
		boolean responseCommitted = false; 
		
		try {
			canonicalRequest = new SecurityRequestWrapper(request, securityConfig);
			
			if (securityConfig.isErrorOnJavascriptInParameters() && !passesJavascriptRequestCheck(canonicalRequest)) {
				LOGGER.error("Request parameters contain javascript and security config is configured to disallow them.");
				throw new Exception("Request parameters contain javascript unexpectedly.");
			}
		} catch (Exception e) {
			//Canonicalization failed or the parameters contained javascript.
			LOGGER.info("Failed to process request using security steps", e);
			
			//Before forwarding to the redirectOnErrorLocation (set in the filter init param 'redirectOnErrorLocation'), 
			//check if we should be responding with a JSON payload instead.
			String accept = ((HttpServletRequest)request).getHeader("Accept");
			String jsonErrorResponse = securityConfig.getJsonErrorResponse();
			
			// The Accept value must begin with application/json; a header such as "text/html,
			// application/json" takes the redirect branch instead.
			if (accept != null && accept.startsWith(JSON_TYPE)) {
				//Without a configured JSON error response the request is forwarded to the handler as is
				if (jsonErrorResponse != null) {
					response.setContentType(JSON_TYPE);
					response.setContentLength(jsonErrorResponse.length());
					PrintWriter writer = response.getWriter();
					writer.write(jsonErrorResponse);
					writer.flush();
					writer.close();
					
					responseCommitted = true;
				}
			} else {
				//Unless it is a JSON message or accept header, send user to the error page
				((HttpServletResponse)response).sendRedirect(securityConfig.getRedirectOnErrorLocation());
				responseCommitted = true;
			}
		}
		
		if (!responseCommitted) {
			//Only do this if the response hasn't already been committed
			chain.doFilter(canonicalRequest, response);
		}
	}
	
	/**
	 * True when at least one pattern matches the whole value, because Matcher.matches needs the
	 * entire string to fit the regex. Once a match is found, the remaining patterns are still
	 * compiled but the || skips testing them.
	 */
	private boolean containsJavascript(final String value) {
		boolean returnValue = false;
		for (JavascriptPatternEnum pattern : JavascriptPatternEnum.values()) {
			final Pattern p = Pattern.compile(pattern.getName());
			final Matcher m = p.matcher(value);
			
			returnValue = returnValue || m.matches();
		}	
		return returnValue;
	}
	
	/**
	 * Stops scanning at the first matching value and returns false. A null name enumeration or a
	 * null value array counts as nothing found. Names come from the wrapped request and values
	 * from the canonical map when parameter canonicalization is on.
	 */
	private boolean passesJavascriptRequestCheck(final ServletRequest canonicalRequest) {
		boolean javascriptFound = false;
		
		final Enumeration<String> paramNames = canonicalRequest.getParameterNames();
		while (!javascriptFound && paramNames != null && paramNames.hasMoreElements()) {
			final String[] paramValues = canonicalRequest.getParameterValues(paramNames.nextElement());
			
			for (int i = 0; !javascriptFound && paramValues != null && i < paramValues.length; i++) {
				javascriptFound = containsJavascript(paramValues[i]);
			}
		}		
		return !javascriptFound;
	}
	
	@Override
	public void destroy() {
	
	}

	@Override
	public void init(final FilterConfig filterConfig) {
		// SecurityConfig throws a RuntimeException when redirectOnErrorLocation is absent, so init
		// fails and the filter is never put in service.
		securityConfig = new SecurityConfig(filterConfig);
	}


}
