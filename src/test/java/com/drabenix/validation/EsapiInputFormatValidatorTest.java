/*
 * Runs one EsapiInputFormatValidator against fixed inputs and compares the ValidationResult that
 * each validate method returns. The tests cover good input, blank input, wrong length, refused
 * characters, identity or payment data, phone digit counts and Luhn checks, plus what canonicalize
 * returns or throws. Every test calls methods on the same instance and keeps no state of its own,
 * so the tests can run in any order. In the tested calls the trailing boolean lets a blank value
 * through, and a non-blank value is still checked in full.
 */
package com.drabenix.validation;

import static com.drabenix.validation.ValidationResult.INVALID_CHARACTERS;
import static com.drabenix.validation.ValidationResult.INVALID_CREDIT_CARD_FAILED_LUHN_CHECK;
import static com.drabenix.validation.ValidationResult.INVALID_LENGTH;
import static com.drabenix.validation.ValidationResult.INVALID_PCI_CHARACTERS;
import static com.drabenix.validation.ValidationResult.INVALID_REQUIRED;
import static com.drabenix.validation.ValidationResult.VALID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.owasp.esapi.errors.IntrusionException;

/**
 * Goes through {@link EsapiInputFormatValidator} with the ESAPI configuration shipped in src/main/resources.
 */
public class EsapiInputFormatValidatorTest {

	/**
	 * One shared instance with no setup; each result depends only on the arguments and on the
	 * ESAPI configuration the validator reads.
	 */
	private final InputFormatValidator validator = new EsapiInputFormatValidator();

	@Test
	public void formatFieldsAcceptGoodInput() {
		assertEquals(VALID, validator.validateAlphaNumeric("abc123", 1, 10, false));
		assertEquals(VALID, validator.validateNumeric("12345", 1, 10, false));
		// A ZIP+4 form with a dash and a form with an inner space both pass the same postal-code
		// check.
		assertEquals(VALID, validator.validatePostalCode("20850-1234", false));
		assertEquals(VALID, validator.validatePostalCode("K1A 0B1", false));
		assertEquals(VALID, validator.validateEmail("jane.doe@example.com", 100, false));
		// No length bounds are passed here: the 7-character "AB12345" passes, while the
		// 5-character "AB123" fails on length further down, so the limits are fixed inside the
		// method.
		assertEquals(VALID, validator.validateChoicePrivilegesNumber("AB12345", false));
		assertEquals(VALID, validator.validateChoicePrivilegesUserName("jdoe_77", false));
		assertEquals(VALID, validator.validatePromotionCode("SUMMER25", false));
		assertEquals(VALID, validator.validateCreditCardCCVNumber("123", false));
		assertEquals(VALID, validator.validateANSIAlphabetic("Hotel", 1, 10, false));
		// The header check accepts ';', ' ' and '='; the cookie check further down refuses ';'.
		assertEquals(VALID, validator.validateHTTPHeader("text/html; charset=UTF-8", 1, 100, false));
		assertEquals(VALID, validator.validateHTTPCookie("abc=123", 1, 100, false));
	}

	@Test
	public void blankIsRequiredUnlessAllowed() {
		assertEquals(INVALID_REQUIRED, validator.validateEmail("", 100, false));
		// A null value is treated like an empty one.
		assertEquals(INVALID_REQUIRED, validator.validateAlphaNumeric(null, 1, 10, false));
		assertEquals(VALID, validator.validateEmail("", 100, true));
	}

	@Test
	public void tooLongOrTooShortIsInvalidLength() {
		assertEquals(INVALID_LENGTH, validator.validateAlphaNumeric("abcdefghijk", 1, 10, false));
		assertEquals(INVALID_LENGTH, validator.validateChoicePrivilegesNumber("AB123", false));
		// Allowing blank does not lift the minimum: "ab" has 2 characters against a minimum of 3.
		assertEquals(INVALID_LENGTH, validator.validateAlphaNumeric("ab", 3, 10, true));
	}

	@Test
	public void wrongCharactersAreRefused() {
		// The space and the doubled '@' make this a character failure, not a length failure.
		assertEquals(INVALID_CHARACTERS, validator.validateEmail("jane doe@@example", 100, false));
		assertEquals(INVALID_CHARACTERS, validator.validatePersonName("Mary <b>", 100, false));
		// The apostrophe is refused in a promotion code, yet the person-name check below accepts
		// it in "O'Neil".
		assertEquals(INVALID_CHARACTERS, validator.validatePromotionCode("SUMMER'25", false));
		assertEquals(INVALID_CHARACTERS, validator.validatePostalCode("K1A;0B1", false));
		assertEquals(INVALID_CHARACTERS, validator.validateHTTPCookie("a;b", 1, 100, false));
	}

	@Test
	public void namesLocationsAndAddresses() {
		assertEquals(VALID, validator.validatePersonName("Mary-Ann O'Neil", 50, false));
		assertEquals(VALID, validator.validatePersonName("José Müller", 50, false));
		assertEquals(VALID, validator.validateNameOnCard("J. SMITH", 50, false));
		assertEquals(VALID, validator.validateLocationName("Saint-Étienne", 50, false));
		// The ASCII-only variant refuses the accented 'É' that validateLocationName accepts.
		assertEquals(INVALID_CHARACTERS, validator.validateLocationNameAsciiOnly("Saint-Étienne", 50, false));
		assertEquals(VALID, validator.validateLocationNameAsciiOnly("Saint-Etienne", 50, false));
		assertEquals(VALID, validator.validateAddress("1 Main St., Apt #4", false));
		// The overload with an explicit maximum gives the same result for this input.
		assertEquals(VALID, validator.validateAddress("1 Main St., Apt #4", 100, false));
	}

	@Test
	public void identityOrPaymentDataInNamesAndAddressesIsRefused() {
		// Every character here is ordinary, but "passport" followed by nine digits in groups of
		// three gives the separate PCI result.
		assertEquals(INVALID_PCI_CHARACTERS, validator.validateAddress("12 Main St, passport 123 456 789", false));
		// Seven spelled-out number words after "Passport" count as identity data in a person name.
		assertEquals(INVALID_PCI_CHARACTERS, validator.validatePersonName("Passport one two three four five six seven", 100, false));
	}

	@Test
	public void phoneChecksPatternThenDigitCount() {
		assertEquals(VALID, validator.validatePhone("+1 (301) 555-1234", false, false));
		// The first boolean allows an extension: " x123" passes only when it is true, as the next
		// line shows.
		assertEquals(VALID, validator.validatePhone("301-555-1234 x123", true, false));
		assertEquals(INVALID_CHARACTERS, validator.validatePhone("301-555-1234 x123", false, false));
		// Seventeen digits pass the pattern but are too many, and five digits on the next line are
		// too few.
		assertEquals(INVALID_LENGTH, validator.validatePhone("12345678901234567", false, false));
		assertEquals(INVALID_LENGTH, validator.validatePhone("123-45", false, false));
	}

	@Test
	public void cardNumbersAndTripleAIdsPassLuhnCheck() {
		assertEquals(VALID, validator.validateCreditCardNumber("4111 1111 1111 1111", false));
		assertEquals(VALID, validator.validateCreditCardNumberLuhnCheck("4111-1111-1111-1111", false));
		// Changing the last digit from 1 to 2 breaks the Luhn sum; allowing blank does not skip
		// the check for a non-blank value.
		assertEquals(INVALID_CREDIT_CARD_FAILED_LUHN_CHECK, validator.validateCreditCardNumberLuhnCheck("4111 1111 1111 1112", false));
		assertEquals(INVALID_CREDIT_CARD_FAILED_LUHN_CHECK, validator.validateCreditCardNumberLuhnCheck("4111 1111 1111 1112", true));
		// A blank value with allow-blank true passes without any Luhn check.
		assertEquals(VALID, validator.validateCreditCardNumberLuhnCheck("", true));
		assertEquals(VALID, validator.validateTripleAId("4111111111111111", false));
		// A Triple A id that fails Luhn is reported as INVALID_CHARACTERS, not as the Luhn result.
		assertEquals(INVALID_CHARACTERS, validator.validateTripleAId("4111111111111112", true));
	}

	@Test
	public void freeFormTextAndLength() {
		assertEquals(VALID, validator.validateFreeFormText("Late arrival, around 11pm", 100, false));
		assertEquals(INVALID_REQUIRED, validator.validateFreeFormText("", 100, false));
		assertEquals(INVALID_LENGTH, validator.validateFreeFormText("Late arrival", 5, false));
		// The 3-2-4 digit shape of an SSN triggers the PCI result in free text.
		assertEquals(INVALID_PCI_CHARACTERS, validator.validateFreeFormText("My SSN is 123-45-6789", 100, false));
		// The maximum is inclusive: 3 characters pass a maximum of 3, and 4 fail.
		assertEquals(VALID, validator.validateLength("abc", 1, 3, false));
		assertEquals(INVALID_LENGTH, validator.validateLength("abcd", 1, 3, false));
	}

	@Test
	public void canonicalizeDecodesAndRefusesMultipleEncoding() {
		assertEquals("<b>", validator.canonicalize("%3Cb%3E", true));
		// "%253Cb" is encoded twice: %25 decodes to '%', then %3C to '<'. With false both levels
		// are decoded and nothing is thrown.
		assertEquals("<b", validator.canonicalize("%253Cb", false));
		try {
			validator.canonicalize("%253Cb", true);
			fail("double encoding must throw");
		} catch (IntrusionException expected) {
			// refused
		}
		// "%2541" is also encoded twice: it would decode to "A", but the validator returns a
		// character failure instead.
		assertEquals(INVALID_CHARACTERS, validator.validateAlphaNumeric("%2541", 1, 10, false));
	}
}
