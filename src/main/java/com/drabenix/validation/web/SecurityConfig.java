/*
 * Holds the switches and values that the filter and request wrapper read on every request. The
 * FilterConfig constructor reads init parameters in a fixed order: it first takes the JSON error
 * body and the required redirect location, then each canonicalize flag and its bypass name list,
 * then the two error flags. A bypass list is parsed only when its canonicalize flag is "true". The
 * no-argument constructor leaves every flag false and every value null, so callers fill it through
 * the setters instead. Setting a bypass set also raises its has-flag, which the wrapper checks
 * before consulting the set.
 */
package com.drabenix.validation.web;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.FilterConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Configuration settings for the Servlet Filter {@link RequestInputSecurityFilter} and {@link SecurityRequestWrapper}.
 * The basic settings are read from the init parameters of the filter definition in web.xml.
 * 
 * These settings may be overwritten programmatically through the setters:
 * <ul>
 * <li>isErrorOnMultiEncodings()
 * <li>isErrorOnJavascriptInParameters()
 * <li>isCanonicalizeRequestParams()
 * <li>isCanonicalizeCookieParams()
 * <li>isCanonicalizeHeaderParams()
 * <li>getBypassRequestParamNames()
 * <li>getBypassCookieParamNames()
 * <li>getBypassHeaderParamNames()
 * </ul>
 */
public class SecurityConfig {
	private static final Logger LOGGER = Logger.getLogger(SecurityConfig.class);
	
	/**
	 * Kept only so the handle methods can read init parameters during construction; stays null for
	 * the no-argument constructor, which never calls them.
	 */
	private transient FilterConfig filterConfig;
	
	//Properties that can be set
	private boolean errorOnMultiEncodings = false;
	/**
	 * Read by the filter to reject requests whose canonical parameter values match a javascript
	 * pattern.
	 */
	private boolean errorOnJavascriptInParameters = false;
	
	/**
	 * When true the wrapper builds a canonical copy of the parameters at construction and serves
	 * it instead of the raw values.
	 */
	private boolean canonicalizeRequestParams = false;
	private boolean canonicalizeCookieParams = false;
	private boolean canonicalizeHeaderParams = false;

	/**
	 * True only once a bypass set has been parsed from a non-empty init parameter or assigned
	 * through a setter; the wrapper tests it before calling contains on the set.
	 */
	private transient boolean hasRequestBypassParams = false;
	private transient boolean hasCookieBypassParams = false;
	private transient boolean hasHeaderBypassParams = false;
	
	/**
	 * Each set stays null until populated. Lookups use exact, case-sensitive names, and tokens are
	 * stored as written, so "a, b" yields "a" and " b".
	 */
	private Set<String>                     bypassRequestParamNames;
	private Set<String>                     bypassCookieParamNames;
	private Set<String>                     bypassHeaderParamNames;
	
	/**
	 * When null, requests that accept JSON and fail the checks are passed down the chain instead
	 * of being answered.
	 */
	private String                          jsonErrorResponse;
	/**
	 * Target of the redirect sent for non-JSON requests that fail the checks; the FilterConfig
	 * constructor refuses to proceed without it.
	 */
	private String                          redirectOnErrorLocation;

	/**
	 * This constructor can be used if you wish to build this class with the setters available below.
	 * First use this constructor to create a class instance, and then set the properties using the setters below.
	 * For example:
	 * SecurityConfig config = new SecurityConfig();
	 * config.setErrorOnMultiEncodings(true);
	 * config.setErrorOnJavascriptInParameters(true);
	 * config.setCanonicalizeRequestParams(true);
	 * config.setCanonicalizeCookieParams(true);
	 * config.setCanonicalizeHeaderParams(true);
	 * 
	 * //pass it along the config to the SecurityRequestWrapper
	 * new SecurityRequestWrapper(request, config);
	 */
	public SecurityConfig() {}
	
	/**
	 * Reads all settings from init parameters and throws a RuntimeException when
	 * redirectOnErrorLocation is missing. The throw comes before any other parameter is read. A
	 * failure while parsing a bypass list also propagates and stops construction.
	 */
	public SecurityConfig(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
		
		jsonErrorResponse = filterConfig.getInitParameter("jsonErrorResponse");
		if (jsonErrorResponse == null) {
			LOGGER.warn("jsonErrorResponse not configured in web.xml. Any JSON requests that fail the security checks will be forwarded to their handler as is");
		}

		redirectOnErrorLocation = filterConfig.getInitParameter("redirectOnErrorLocation");
		if (redirectOnErrorLocation == null) {
			throw new RuntimeException("redirectOnErrorLocation is required to be set in web.xml");
		}
		
		handleCanonicalizeRequestParamsConfig();
		handleCanonicalizeHeaderParamsConfig();
		handleCanonicalizeCookiesConfig();
		handleErrorOnMultiEncodingsConfig();
		handleErrorOnJavascriptConfig();
	}

	/**
	 * Only the value "true", in any letter case, enables request canonicalization; an absent or
	 * other value leaves it false. bypassRequestParamNames is read only in the enabled case, so it
	 * is ignored without canonicalizeRequestParams.
	 */
	private void handleCanonicalizeRequestParamsConfig() {

		final String canonicalizeRequestParamsConfig = filterConfig.getInitParameter("canonicalizeRequestParams");

		if ("true".equalsIgnoreCase(canonicalizeRequestParamsConfig)) {
			canonicalizeRequestParams = true;
			
			populateBypassRequestParamNames(filterConfig); //if something fails here, stop everything
		}
	}

	/**
	 * Same rule as for request parameters: canonicalizeHeaderParams must be "true" in any case,
	 * and only then is bypassHeaderParamNames read.
	 */
	private void handleCanonicalizeHeaderParamsConfig() {
		final String canonicalizeHeaderParamsConfig = filterConfig.getInitParameter("canonicalizeHeaderParams");

		if ("true".equalsIgnoreCase(canonicalizeHeaderParamsConfig)) {
			canonicalizeHeaderParams = true;
			
			populateBypassHeaderParamNames(filterConfig);
		}
	}

	/**
	 * The init parameter is named canonicalizeCookieParams. Only when it is "true" is
	 * bypassCookieParamNames read.
	 */
	private void handleCanonicalizeCookiesConfig() {
		final String canonicalizeCookiesConfig = filterConfig.getInitParameter("canonicalizeCookieParams");

		if ("true".equalsIgnoreCase(canonicalizeCookiesConfig)) {
			canonicalizeCookieParams = true;
			
			populateBypassCookieParamNames(filterConfig);
		}
	}

	/**
	 * Only "true", in any case, turns on errorOnMultiEncodings, which the wrapper passes to every
	 * canonicalize call.
	 */
	private void handleErrorOnMultiEncodingsConfig() {

		final String errorOnMultiEncodingsConfig = filterConfig.getInitParameter("errorOnMultiEncodings");
		if ("true".equalsIgnoreCase(errorOnMultiEncodingsConfig)) {
			errorOnMultiEncodings = true;
		}
	}
	
	/**
	 * Only "true", in any case, makes the filter reject requests whose parameters match a
	 * javascript pattern.
	 */
	private void handleErrorOnJavascriptConfig() {
		final String errorOnJavascriptInParametersConfig = filterConfig.getInitParameter("errorOnJavascriptInParameters");
		if ("true".equalsIgnoreCase(errorOnJavascriptInParametersConfig)) {
			errorOnJavascriptInParameters = true;
		}	
	}
	
	/**
	 * Splits the init parameter on commas with StringTokenizer, which skips empty tokens, so
	 * "a,,b" yields the two names "a" and "b". A null or empty parameter only logs and leaves the
	 * set null and the flag false. Any exception is logged and rethrown as a RuntimeException,
	 * which aborts construction.
	 */
	private void populateBypassRequestParamNames(final FilterConfig filterConfig) {
		final String bypassRequestParamNamesConfig = filterConfig.getInitParameter("bypassRequestParamNames");
		try {
			if (StringUtils.isNotEmpty(bypassRequestParamNamesConfig)) {
				// Set before parsing, so a failure below leaves the flag true with the set
				// possibly unassigned; the rethrow stops construction anyway.
				hasRequestBypassParams = true;
				
				final StringTokenizer st = new StringTokenizer(bypassRequestParamNamesConfig, ",");

				// Sized from the token count, so the set does not need to grow while names are
				// added.
				bypassRequestParamNames = new HashSet<String>(st.countTokens());

				while (st.hasMoreTokens()) {
					bypassRequestParamNames.add(st.nextToken());
				}
				LOGGER.info("RequestInputCanonicalizingFilter will not try to cannonicalize these request parameters: " + bypassRequestParamNamesConfig);
			} else {
				LOGGER.info("No bypassRequestParamNames were configured for RequestInputCanonicalizingFilter");
			}
		} catch (Exception e) {
			final String errorMsg = "Failed to populate bypassRequestParamNames from filter's init param: " + bypassRequestParamNamesConfig + " - make sure it is a comma-delimited String.";
			LOGGER.error(errorMsg, e);
			throw new RuntimeException(errorMsg, e);
		}
	}
	
	/**
	 * Same parsing as for request parameters, applied to bypassHeaderParamNames; the wrapper
	 * compares these names against raw header names case-sensitively.
	 */
	private void populateBypassHeaderParamNames(final FilterConfig filterConfig) {
		final String bypassHeaderParamNamesConfig = filterConfig.getInitParameter("bypassHeaderParamNames");
		try {
			if (StringUtils.isNotEmpty(bypassHeaderParamNamesConfig)) {
				hasHeaderBypassParams = true;
				
				final StringTokenizer st = new StringTokenizer(bypassHeaderParamNamesConfig, ",");

				bypassHeaderParamNames = new HashSet<String>(st.countTokens());

				while (st.hasMoreTokens()) {
					bypassHeaderParamNames.add(st.nextToken());
				}
				LOGGER.info("RequestInputCanonicalizingFilter will not try to cannonicalize these header parameters: " + bypassHeaderParamNamesConfig);
			} else {
				LOGGER.info("No bypassHeaderParamNames were configured for RequestInputCanonicalizingFilter");
			}
		} catch (Exception e) {
			final String errorMsg = "Failed to populate bypassHeaderParamNames from filter's init param: " + bypassHeaderParamNamesConfig + " - make sure it is a comma-delimited String.";
			LOGGER.error(errorMsg, e);
			throw new RuntimeException(errorMsg, e);
		}
	}
	
	/**
	 * Same parsing as for request parameters, applied to bypassCookieParamNames; only cookie names
	 * are compared, never values.
	 */
	private void populateBypassCookieParamNames(final FilterConfig filterConfig) {
		final String bypassCookieParamNamesConfig = filterConfig.getInitParameter("bypassCookieParamNames");
		try {
			if (StringUtils.isNotEmpty(bypassCookieParamNamesConfig)) {
				hasCookieBypassParams = true;
				
				final StringTokenizer st = new StringTokenizer(bypassCookieParamNamesConfig, ",");

				bypassCookieParamNames = new HashSet<String>(st.countTokens());

				while (st.hasMoreTokens()) {
					bypassCookieParamNames.add(st.nextToken());
				}
				LOGGER.info("RequestInputCanonicalizingFilter will not try to cannonicalize these cookie parameters: " + bypassCookieParamNamesConfig);
			} else {
				LOGGER.info("No bypassCookieParamNames were configured for RequestInputCanonicalizingFilter");
			}
		} catch (Exception e) {
			final String errorMsg = "Failed to populate bypassCookieParamNames from filter's init param: " + bypassCookieParamNamesConfig + " - make sure it is a comma-delimited String.";
			LOGGER.error(errorMsg, e);
			throw new RuntimeException(errorMsg, e);
		}
	}
	
	
	public boolean isErrorOnMultiEncodings() {
		return errorOnMultiEncodings;
	}

	public boolean isErrorOnJavascriptInParameters() {
		return errorOnJavascriptInParameters;
	}

	public void setErrorOnMultiEncodings(boolean errorOnMultiEncodings) {
		this.errorOnMultiEncodings = errorOnMultiEncodings;
	}

	public void setErrorOnJavascriptInParameters(boolean errorOnJavascriptInParameters) {
		this.errorOnJavascriptInParameters = errorOnJavascriptInParameters;
	}

	public boolean isCanonicalizeRequestParams() {
		return canonicalizeRequestParams;
	}

	public void setCanonicalizeRequestParams(boolean canonicalizeRequestParams) {
		this.canonicalizeRequestParams = canonicalizeRequestParams;
	}

	public boolean isCanonicalizeCookieParams() {
		return canonicalizeCookieParams;
	}

	public void setCanonicalizeCookieParams(boolean canonicalizeCookieParams) {
		this.canonicalizeCookieParams = canonicalizeCookieParams;
	}

	public boolean isCanonicalizeHeaderParams() {
		return canonicalizeHeaderParams;
	}

	public void setCanonicalizeHeaderParams(boolean canonicalizeHeaderParams) {
		this.canonicalizeHeaderParams = canonicalizeHeaderParams;
	}

	/**
	 * Read by the wrapper to decide whether the request bypass set may be queried.
	 */
	public boolean isHasRequestBypassParams() {
		return hasRequestBypassParams;
	}

	public boolean isHasCookieBypassParams() {
		return hasCookieBypassParams;
	}

	public boolean isHasHeaderBypassParams() {
		return hasHeaderBypassParams;
	}

	public Set<String> getBypassRequestParamNames() {
		return bypassRequestParamNames;
	}

	/**
	 * Raises the has-flag whatever set is passed, so the wrapper will call contains on the set
	 * given here.
	 */
	public void setBypassRequestParamNames(Set<String> bypassRequestParamNames) {
		this.bypassRequestParamNames = bypassRequestParamNames;
		this.hasRequestBypassParams = true;
	}

	public Set<String> getBypassCookieParamNames() {
		return bypassCookieParamNames;
	}

	/**
	 * Raises the cookie has-flag for any argument, like the request bypass setter.
	 */
	public void setBypassCookieParamNames(Set<String> bypassCookieParamNames) {
		this.bypassCookieParamNames = bypassCookieParamNames;
		this.hasCookieBypassParams = true;
	}

	public Set<String> getBypassHeaderParamNames() {
		return bypassHeaderParamNames;
	}

	/**
	 * Raises the header has-flag for any argument, like the request bypass setter.
	 */
	public void setBypassHeaderParamNames(Set<String> bypassHeaderParamNames) {
		this.bypassHeaderParamNames = bypassHeaderParamNames;
		this.hasHeaderBypassParams = true;
	}


	public String getJsonErrorResponse() {
		return jsonErrorResponse;
	}

	/**
	 * Passing null restores pass-through for JSON requests that fail the checks.
	 */
	public void setJsonErrorResponse(String jsonErrorResponse) {
		this.jsonErrorResponse = jsonErrorResponse;
	}

	public String getRedirectOnErrorLocation() {
		return redirectOnErrorLocation;
	}

	/**
	 * Unlike the FilterConfig constructor, this setter accepts null without checking.
	 */
	public void setRedirectOnErrorLocation(String redirectOnErrorLocation) {
		this.redirectOnErrorLocation = redirectOnErrorLocation;
	}
}
