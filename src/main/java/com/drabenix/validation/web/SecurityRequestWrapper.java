/*
 * Wraps an HTTP request so that reads of parameters, headers and cookies return canonicalized
 * copies. The constructor builds each copy once, but only for the parts whose canonicalize flag is
 * on. It runs every value through EsapiInputFormatValidator.canonicalize with the
 * errorOnMultiEncodings setting and leaves names listed in the bypass sets unchanged. An exception
 * from the validator leaves the constructor, where the filter catches it. Each getter checks its
 * flag on every call and otherwise delegates to the original request, so a flag must not be
 * switched on after construction.
 */
package com.drabenix.validation.web;

import com.drabenix.validation.EsapiInputFormatValidator;
import com.drabenix.validation.InputFormatValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

/**
 * This wrapper extends HttpServletRequestWrapper.  It canonicalizes the request parameters, headers and cookies by running them through an instance of {@code InputFormatValidator}.
 * 
 * You can disable the checks by setting the config's canonicalizeRequestParams, canonicalizeCookieParams and canonicalizeHeaderParams properties to false, or you can pick which to ignore
 * by populating the bypass property sets([bypassRequestParamNames, bypassCookieParamNames, bypassHeaderParamNames]).
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper {
	private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class);
	
	/**
	 * Null unless the matching flag was on at construction; the parameter map is unmodifiable once
	 * built.
	 */
	private transient Map<String, String[]> canonicalizedRequestParams;
	private transient Cookie[] canonicalizedCookieParams;
	/**
	 * Keyed case-insensitively, so lookups by any letter case of a header name find the same
	 * entry.
	 */
	private transient Map<String, List<String>> canonicalizedHeaderParams;
	
	/**
	 * The same request passed to super, used for delegation when a part is not canonicalized.
	 */
	private final transient HttpServletRequest originalRequest;
	
	private final transient SecurityConfig config;
	
	/**
	 * Use this constructor to create a new SecurityRequestWrapper instance.  Customize the SecurityConfig instance
	 * (using isCanonicalizeRequestParams, isCanonicalizeCookieParams, isCanonicalizeHeaderParams flags) to disable 
	 * unwanted canonicalization checks on parameters, cookies or headers in the request.
	 */
	public SecurityRequestWrapper(final ServletRequest request, final SecurityConfig securityConfig) {
		// A non-HTTP request makes this cast throw ClassCastException, which the filter treats
		// like any other failure.
		super((HttpServletRequest)request);
		originalRequest = (HttpServletRequest)request;
		
		this.config = securityConfig;
		

		if (config.isCanonicalizeRequestParams()) {
			// Calls super explicitly because the overridden getParameterMap would return the
			// still-null canonical field.
			canonicalizedRequestParams = getCanonicalizedRequestParams(super.getParameterMap());
		}
		
		if (config.isCanonicalizeHeaderParams()) {
			// Collects each raw header name with all of its values before any canonicalization,
			// read through super for the same reason as the parameters.
			final Map<String, List<String>> rawHeaderValues = new HashMap<String, List<String>>();
			for (final String rawHeaderName : Collections.list(super.getHeaderNames())) {
				rawHeaderValues.put(rawHeaderName, Collections.list(super.getHeaders(rawHeaderName)));
			}
			canonicalizedHeaderParams = getCanonicalizedHeaderParams(rawHeaderValues);
		}
		
		if (config.isCanonicalizeCookieParams()) {
			// The raw cookie array may be null when the request carries no cookies.
			canonicalizedCookieParams = getCanonicalizedCookieParams(super.getCookies());
		}
	}
	
	/**
	 * Returns null both for a null array and for an empty one, so a request with zero cookies
	 * reports null from getCookies.
	 */
	private Cookie[] getCanonicalizedCookieParams(final Cookie[] rawCookieParams) {
		Cookie[] modified = null;
		if (rawCookieParams != null && rawCookieParams.length > 0) {
			modified = new Cookie[rawCookieParams.length];
			
			int count = 0;
			for (Cookie cookie : rawCookieParams) {
				modified[count++] = getCanonicalizedCookie(cookie);
			}
		
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cookie canonicalization succeeded");
			}
		}
		return modified;
	}
	
	/*
	 * This is the canonicalization step for each cookie in the calling request. 
	 * 
	 * Only the value is canonicalized, not the cookie name.
	 */
	private Cookie getCanonicalizedCookie(final Cookie cookie) {
		final InputFormatValidator validator = new EsapiInputFormatValidator();
		
		
		// Bypassed cookies are still cloned, so every element of the returned array is a new
		// Cookie object.
		if (config.isHasCookieBypassParams() && config.getBypassCookieParamNames().contains(cookie.getName())) {
			return (Cookie)cookie.clone();
		}
		
		Cookie newCookie = (Cookie)cookie.clone();
		// Only the value is canonicalized, and unlike parameters and headers it is not trimmed.
		newCookie.setValue(validator.canonicalize(cookie.getValue(), config.isErrorOnMultiEncodings()));
		
		return newCookie;
	}
	
	/**
	 * Canonicalizes and trims every header value unless the header name is in the bypass set. That
	 * lookup uses the raw name case-sensitively, while the result map is case-insensitive.
	 */
	private Map<String, List<String>> getCanonicalizedHeaderParams(final Map<String, List<String>> rawHeaderParams) {
		//Header names are case-insensitive
		final Map<String, List<String>> modified = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		
		final InputFormatValidator validator = new EsapiInputFormatValidator();
		
		String currentKey = null;
		List<String> newVals = null;
		for (Iterator<Map.Entry<String, List<String>>> it = rawHeaderParams.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, List<String>> entry = it.next();
			
			currentKey = entry.getKey();
			newVals = new ArrayList<String>();
			
			for (String val : entry.getValue()) {
				if (config.isHasHeaderBypassParams() && config.getBypassHeaderParamNames().contains(currentKey)) {
					newVals.add(val);
				} else {
					newVals.add(validator.canonicalize(val, config.isErrorOnMultiEncodings()).trim());
				}
			}

			// Raw names that differ only in letter case share one key here, and the later put
			// replaces the earlier list.
			modified.put(currentKey, newVals);

		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Header canonicalization succeeded");
		}
		return modified;
	}
	
	/**
	 * Each value is canonicalized and then trimmed, so surrounding whitespace is gone; a bypassed
	 * name keeps its raw values untouched. The result is unmodifiable, but the value arrays inside
	 * are the ones callers receive.
	 */
	private Map<String, String[]> getCanonicalizedRequestParams(final Map<String, String[]> rawRequestParams) {
		final Map<String, String[]> modified = new HashMap<String, String[]>(rawRequestParams.size());
		
		final InputFormatValidator validator = new EsapiInputFormatValidator();
		
		String currentKey = null;
		String[] vals = null;
		String[] newVals = null;
		
		for (Iterator<Map.Entry<String, String[]>> it = rawRequestParams.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String[]> entry = it.next();
			
			currentKey = entry.getKey();
			vals = entry.getValue();
			newVals = new String[vals.length];

			for (int i = 0; i < vals.length; i++) {
				if (config.isHasRequestBypassParams() && config.getBypassRequestParamNames().contains(currentKey)) {
					newVals[i] = vals[i];
				} else {
					newVals[i] = validator.canonicalize(vals[i], config.isErrorOnMultiEncodings()).trim();
				}
			}
			modified.put(currentKey, newVals);

		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Request canonicalization succeeded");
		}
		return Collections.unmodifiableMap(modified);
	}
	
	@Override
	public Cookie[] getCookies() {
		// Returns a fresh copy of the array on each call, so callers replacing elements do not
		// affect later calls.
		if (config.isCanonicalizeCookieParams()) {
			if (canonicalizedCookieParams == null) {
				return null;
			}
			return canonicalizedCookieParams.clone();//Defensive copy
		} else {
			return originalRequest.getCookies();
		}
	}

	@Override
	public String getHeader(final String name) {
		if (config.isCanonicalizeHeaderParams()) {
			// The case-insensitive map finds the entry for any letter case, and the first stored
			// value is returned.
			final List<String> vals = canonicalizedHeaderParams.get(name);
			return vals == null ? null : vals.get(0);
		} else {
			return originalRequest.getHeader(name);
		}	
	}
	
	@Override
	public Enumeration getHeaderNames() {
		if (config.isCanonicalizeHeaderParams()) {
			
			// Names come from the canonical map's keys, so the case-collapsed names appear once
			// each.
			return Collections.enumeration(canonicalizedHeaderParams.keySet());
			
		} else {
			 return originalRequest.getHeaderNames();
		}
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public Enumeration getHeaders(final String name) {
		
		// Scans every entry with equalsIgnoreCase and merges the matching value lists. When no
		// entry matches it falls back to the original request, whereas getHeader returns null in
		// that case.
		if (config.isCanonicalizeHeaderParams()) {
			
			 List<String> requestedHeaderValues = null;
			 
			 Iterator<Map.Entry<String, List<String>>> iter = canonicalizedHeaderParams.entrySet().iterator();
			 Map.Entry<String, List<String>> currentRow = null;
			 
			 while (iter.hasNext()) {
				 currentRow = iter.next();
				 
				 if (currentRow.getKey().equalsIgnoreCase(name)) {
					 if (requestedHeaderValues == null) {
						 requestedHeaderValues = new ArrayList<String>();
					 }
					 requestedHeaderValues.addAll(currentRow.getValue());
				 }
			 }
			 
			 if (requestedHeaderValues == null) {
				 return originalRequest.getHeaders(name);
			 }
			 return Collections.enumeration(requestedHeaderValues);

		} else {
			return originalRequest.getHeaders(name);
		}
	}
	
	@Override
	public String getParameter(final String paramName) {
		// Returns the first canonical value, or null when the parameter is absent.
		if (config.isCanonicalizeRequestParams()) {
			final String[] vals = canonicalizedRequestParams.get(paramName);
			
			String returnVal = null;
			if (vals != null) {
				returnVal = vals[0];
			}
			return returnVal;
		} else {
			return originalRequest.getParameter(paramName);
		}
	}
	
	@Override
	public String[] getParameterValues(final String paramName) {
		if (config.isCanonicalizeRequestParams()) {
			// Returns the stored array itself rather than a copy.
			return canonicalizedRequestParams.get(paramName);
		} else {
			return originalRequest.getParameterValues(paramName);
		}
	}
	
	/**
	 * getParameterNames is not overridden, so names still come from the wrapped request; the
	 * canonical map has the same keys.
	 */
	@Override
	public Map getParameterMap() {
		if (config.isCanonicalizeRequestParams()) {
			return canonicalizedRequestParams;
		} else {
			return originalRequest.getParameterMap();
		}
	}
	
	//NB: getParameterNames is inherited from HttpServletRequestWrapper
}
