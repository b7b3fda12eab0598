/*
 * Checks user-supplied strings against named patterns from ESAPI configuration and reports each
 * outcome as a ValidationResult instead of throwing. Most public methods fix a pattern name and
 * length bounds, then delegate to the private validate wrapper. That wrapper has ESAPI enforce the
 * pattern, the maximum length and the blank rule, then applies the minimum length itself. Several
 * methods add a second pass only after a VALID result: a PCI-data scan through DeepContextUtil, a
 * Luhn checksum, or a count of phone digits. No fields are kept, so calls may come in any order.
 */
package com.drabenix.validation;

import com.drabenix.validation.util.DeepContextUtil;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.IntrusionException;
import org.owasp.esapi.errors.ValidationException;

/**
 * Validator that uses Patterns configured as part of ESAPI
 */
public class EsapiInputFormatValidator implements InputFormatValidator {

	
	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateLength(java.lang.String, int, int, boolean)
	 */
	public ValidationResult validateLength( String input, int minLength, int maxLength, boolean allowBlankOrNull ) {
		// Bypasses ESAPI and all patterns, and treats null and empty alike. With allowBlankOrNull
		// true an empty value is VALID whatever minLength is; "abc" with bounds 4..10 gives
		// INVALID_LENGTH.
		ValidationResult result = ValidationResult.VALID;
		if ( input == null || input.length() == 0 ) {
			if ( !allowBlankOrNull ) {
				result = ValidationResult.INVALID_REQUIRED;
			}
		} else {
			if ( input.length() < minLength || input.length() > maxLength ) {
				result = ValidationResult.INVALID_LENGTH;
			}
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateAlphaNumeric(java.lang.String, int, int, boolean)
	 */
	public ValidationResult validateAlphaNumeric( String text, int minLength, int maxLength, boolean allowBlankOrNull ) {
		// Like the numeric and ANSI alphabetic checks, this passes the caller's bounds straight to
		// validate under a fixed pattern name.
		return this.validate( "AlphaNumeric", text, minLength, maxLength, allowBlankOrNull );
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validatePostalCode(java.lang.String, boolean)
	 */
	public ValidationResult validatePostalCode( String postalCode, boolean allowBlankOrNull ) {
		int minLength = 1;
		int maxLength = 20;
		return this.validate( "PostalCode", postalCode, minLength, maxLength, allowBlankOrNull );
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateNumeric(java.lang.String, int, int, boolean)
	 */
	public ValidationResult validateNumeric( String input, int minLength, int maxLength, boolean allowBlankOrNull ) {
		return this.validate( "Numeric", input, minLength, maxLength, allowBlankOrNull );
	}
	
		
	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validatePersonName(java.lang.String, int, boolean)
	 */
	public ValidationResult validatePersonName( String name, int maxLength, boolean allowBlankOrNull) {
		// The PCI scan runs only when the pattern check passed and the name is non-null, so a null
		// accepted as blank stays VALID without being scanned.
		ValidationResult result = this.validate( "PersonName", name, 1, maxLength, allowBlankOrNull );		
        if ( ValidationResult.VALID == result && name != null && 
        		DeepContextUtil.matchesPCIData(name, true)) {
        	result = ValidationResult.INVALID_PCI_CHARACTERS;
        }                
        return result;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateNameOnCard(java.lang.String, int, boolean)
	 */
	public ValidationResult validateNameOnCard( String name, int maxLength, boolean allowBlankOrNull) {
		// Same flow as validatePersonName, but a card name needs at least 2 characters.
		ValidationResult result = this.validate( "NameOnCard", name, 2, maxLength, allowBlankOrNull );
        if ( ValidationResult.VALID == result && name != null && 
        		DeepContextUtil.matchesPCIData(name, true)) {
        	result = ValidationResult.INVALID_PCI_CHARACTERS;
        }                
        return result;
	}
	
	public ValidationResult validateLocationName( String name, int maxLength, boolean allowBlankOrNull ) {
		ValidationResult result = this.validate( "LocationName", name, 1, maxLength, allowBlankOrNull ); 
        if ( ValidationResult.VALID == result && name != null && 
        		DeepContextUtil.matchesPCIData(name, true)) {
        	result = ValidationResult.INVALID_PCI_CHARACTERS;
        }                
        return result;
	}
	
	public ValidationResult validateLocationNameAsciiOnly( String name, int maxLength, boolean allowBlankOrNull ) {
		ValidationResult result = this.validate( "LocationNameAsciiOnly", name, 1, maxLength, allowBlankOrNull ); 
        if ( ValidationResult.VALID == result && name != null && 
        		DeepContextUtil.matchesPCIData(name, true)) {
        	result = ValidationResult.INVALID_PCI_CHARACTERS;
        }                
        return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateTripleAId(java.lang.String, boolean)
	 */
	public ValidationResult validateTripleAId( String id, boolean allowBlankOrNull ) {
		int minLength = 4;
		int maxLength = 20;
		// After the pattern passes, the id must also satisfy the Luhn checksum, with non-digits
		// stripped. A failure is reported as INVALID_CHARACTERS, not as the card-specific Luhn
		// result.
		ValidationResult result = this.validate( "AAAId", id, minLength, maxLength, allowBlankOrNull ); 
        if ( result == ValidationResult.VALID && ( id != null && !id.equals("")) ) {
        	if( passLuhnCheck(id, true) ) {
        		return ValidationResult.VALID;
        	} else {
        		return ValidationResult.INVALID_CHARACTERS;
        	}
        } else {
        	return result;
        }
                
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateAddress(java.lang.String, int, boolean)
	 */
	public ValidationResult validateAddress( String address, int maxLength, boolean allowBlankOrNull ) {
		// A minimum of 0 means the minimum check in validate can never fail, so only the pattern,
		// the maximum and the blank rule apply.
		ValidationResult result = this.validate( "Address", address, 0, maxLength, allowBlankOrNull ); 
		if ( ValidationResult.VALID == result && address != null && 
        		DeepContextUtil.matchesPCIData(address, true)) {
			result = ValidationResult.INVALID_PCI_CHARACTERS;
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateEmail(java.lang.String, int, boolean)
	 */
	public ValidationResult validateEmail( String email, int maxLength, boolean allowBlankOrNull ) {
		int minLength = 6;
		return this.validate( "Email", email, minLength, maxLength, allowBlankOrNull ); 
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateAddress(java.lang.String, boolean)
	 */
	public ValidationResult validateAddress( String address, boolean allowBlankOrNull ) {
		// Default maximum for callers that give none.
		int maxLength = 200;
		return validateAddress( address, maxLength, allowBlankOrNull );
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validatePhone(java.lang.String, boolean, boolean)
	 */
	public ValidationResult validatePhone( String phone, boolean allowExtension, boolean allowBlankOrNull ) {
		// Two limits apply. The whole string, punctuation included, must be 6 to 50 characters and
		// match the pattern. Then its digits alone must number 6 to 16, or up to 25 when an
		// extension is allowed.
		int minLength = 6;
		int validateMaxLength = 50;
		int extensionLength = 25;
		int noExtensionLength = 16;
		String patternName = allowExtension ? "TelephoneWithExtension" : "Telephone";
		ValidationResult result = this.validate( patternName, phone, minLength, validateMaxLength, allowBlankOrNull );		
		if ( ValidationResult.VALID == result && phone != null && phone.length() > 0 ) {
			int maxLength = allowExtension ? extensionLength : noExtensionLength;
			// Example: "+1 (555) 123-4567" is 17 characters but strips to the 11 digits
			// "15551234567". That lies within 6..16, so it stays VALID if the pattern matched.
			String numbers = phone.replaceAll("[^\\d]", "" );
            int length = numbers.length();
			if ( length < minLength || length > maxLength ) {
				result = ValidationResult.INVALID_LENGTH;
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateChoicePrivilegesNumber(java.lang.String, boolean)
	 */
	public ValidationResult validateChoicePrivilegesNumber( String cpNumber, boolean allowBlankOrNull ) {
		int minLength = 7;
		int maxLength = 11;
		return this.validate( "ChoicePrivilegesNumber", cpNumber, minLength, maxLength, allowBlankOrNull ); 
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateChoicePrivilegesUserName(java.lang.String, boolean)
	 */
	public ValidationResult validateChoicePrivilegesUserName( String cpUserName, boolean allowBlankOrNull ) {
		int minLength = 6;
		int maxLength = 20;
		return this.validate( "ChoicePrivilegesUserName", cpUserName, minLength, maxLength, allowBlankOrNull ); 
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validatePromotionCode(java.lang.String, boolean)
	 */
	public ValidationResult validatePromotionCode( String code, boolean allowBlankOrNull ) {
		int minLength = 1;
		int maxLength = 30;
		return this.validate( "PromotionCode", code, minLength, maxLength, allowBlankOrNull );
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateCreditCardNumber(java.lang.String, boolean)
	 */
	public ValidationResult validateCreditCardNumber( String cardNumber, boolean allowBlankOrNull ) {
		int minLength = 10;
		int maxLength = 20;
		// Checks only the pattern and the 10..20 length. The checksum is added by
		// validateCreditCardNumberLuhnCheck.
		return this.validate( "CreditCard", cardNumber, minLength, maxLength, allowBlankOrNull );
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateCreditCardNumberLuhnCheck(java.lang.String, boolean)
	 */
	public ValidationResult validateCreditCardNumberLuhnCheck( String cardNumber, boolean allowBlankOrNull ) {
		ValidationResult result = validateCreditCardNumber( cardNumber, allowBlankOrNull );
		// The Luhn check is skipped for null or empty input that was accepted as blank, so that
		// input keeps the VALID from the format check.
		if ( result == ValidationResult.VALID && ( cardNumber != null && !cardNumber.equals("")) ) {
			if ( passLuhnCheck( cardNumber, true )) {
				result = ValidationResult.VALID;
			} else {
				result = ValidationResult.INVALID_CREDIT_CARD_FAILED_LUHN_CHECK;
			}
		}
		return result;
	}
	
	/**
	 * Pass a luhnCheck.
	 * 
	 * Optionally ignores non-numeric characters in the input.
	 * @param input
	 * @param removeNonNumericCharacters
	 * @return
	 */
	private boolean passLuhnCheck( String input , boolean removeNonNumericCharacters) {
		final int sumDivider = 10;
		final int addendCheck = 9;
		
		// The digits-only form is computed before the branch. With removal off, any non-digit
		// makes the lengths differ and the check fails at once. Both callers in this class pass
		// true.
		String modInput = input.replaceAll("[^\\d]", "" );
		if(removeNonNumericCharacters ) {
			 modInput = input.replaceAll("[^\\d]", "" );
		} else if( input.length() != modInput.length() ) {
			return false;
		}

		int sum = 0;
		int digit = 0;
		int addend = 0;
		boolean doubled = false;
		// Walks from the rightmost digit and doubles every second one. A doubled value above 9 has
		// 9 subtracted, which equals the sum of its two digits. Example "18": 8 is taken as is, 1
		// doubles to 2, the sum is 10, so the check passes.
		for( int i = modInput.length() - 1; i >= 0; i-- ) {
			digit = Integer.parseInt( modInput.substring(i,i+1));
			if( doubled ) {
				 addend = digit * 2;
				 if( addend > addendCheck ) {
					 addend -= addendCheck;
				 }
			} else {
				addend = digit;
			}
			sum += addend;
			doubled = !doubled;
		}
		
		// An empty digit string leaves the sum at 0 and returns true.
		return (sum % sumDivider ) == 0;
	}
	
	
	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateCreditCardCCVNumber(java.lang.String, boolean)
	 */
	public ValidationResult validateCreditCardCCVNumber( String ccvNumber, boolean allowBlankOrNull ) {
		int minLength = 3;
		int maxLength = 4;
		// Reuses the generic Numeric pattern, so the only CCV-specific rule is the length of 3 or
		// 4 characters.
		return this.validate( "Numeric", ccvNumber, minLength, maxLength, allowBlankOrNull );
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateANSIAlphabetic(java.lang.String, int, int, boolean)
	 */
	public ValidationResult validateANSIAlphabetic ( String text, int minLength, int maxLength, boolean allowBlankOrNull ) {
		return this.validate( "AnsiAlphabetic", text, minLength, maxLength, allowBlankOrNull );
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#canonicalize(java.lang.String)
	 */
	@Deprecated
	public String canonicalize(String input) {
		// Defaults to reporting multiple or mixed encodings as an error.
		return canonicalize(input, true);
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#canonicalize(java.lang.String, boolean)
	 */
	public String canonicalize(String input, boolean errorOnMultiEncodings) {
		// Null is returned as null without reaching the ESAPI encoder.
		if( input == null ) {
			return null;
		} else {
			return ESAPI.encoder().canonicalize(input, errorOnMultiEncodings);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateFreeFormText(java.lang.String, int, boolean)
	 */
	public ValidationResult validateFreeFormText(String text, int maxLength, boolean allowBlankOrNull) {
		// Uses no ESAPI pattern and no minimum length. Non-empty text is checked only against the
		// maximum and then scanned for PCI data.
		ValidationResult result = ValidationResult.VALID;
		
		if( text == null || text.length() == 0 ) {
			if( allowBlankOrNull ) {
				result = ValidationResult.VALID;
			} else {
				result = ValidationResult.INVALID_REQUIRED;
			}			
		} else {
			try {
				if( text.length() > maxLength ) {
					result = ValidationResult.INVALID_LENGTH;
				} else if (  DeepContextUtil.matchesPCIData(text, true)) {					
					result = ValidationResult.INVALID_PCI_CHARACTERS;
				}
			} catch ( IntrusionException e ) {
				result = ValidationResult.INVALID_CHARACTERS;
			}
		}
		
		
		return result;
	}

	
	
	/**
	 * Internal wrapper for ESAPI
	 * @param inputType
	 * @param input
	 * @param minLength
	 * @param maxLength
	 * @param allowBlankOrNull
	 * @return
	 */
	private ValidationResult validate( String inputType, String input, int minLength, int maxLength, boolean allowBlankOrNull ) {
		ValidationResult result = ValidationResult.VALID;
		try {
			// The inputType names a regular expression in ESAPI's configuration. The returned
			// value is discarded, so only the exceptions matter here, and they carry the pattern,
			// maximum-length and blank-rule failures.
			ESAPI.validator().getValidInput("", input, inputType, maxLength, allowBlankOrNull);
		} catch ( ValidationException e ) {
			result = getResultFromException( e );
		} catch ( IntrusionException e ) {
			result = ValidationResult.INVALID_CHARACTERS;
		}
		// When blanks are disallowed, the minimum is checked only after ESAPI accepted the value,
		// which guarantees input is non-null there. When blanks are allowed, any non-empty input
		// is checked, even after an ESAPI failure. So "a!" against a minimum of 3 ends as
		// INVALID_LENGTH even if its characters also failed.
		if ( ( !allowBlankOrNull && result == ValidationResult.VALID ) ||
				( allowBlankOrNull && input != null && input.length() > 0 ) ) {
			if ( input.length() < minLength ) {
				result = ValidationResult.INVALID_LENGTH;
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateHTTPHeader(java.lang.String, int, int, boolean)
	 */
	public ValidationResult validateHTTPHeader(String text, int minLength, int maxLength, boolean allowBlankOrNull) {
		return this.validate( "HTTPHeaderValue", text, minLength, maxLength, allowBlankOrNull );
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.InputFormatValidator#validateHTTPCookie(java.lang.String, int, int, boolean)
	 */
	public ValidationResult validateHTTPCookie(String text, int minLength, int maxLength, boolean allowBlankOrNull) {
		return this.validate( "HTTPCookieValue", text, minLength, maxLength, allowBlankOrNull );
	}
	
	/**
	 * ESAPI throws generic ValidationExceptions, we want to simplify them into a ValidationResult
	 * @param e
	 * @return
	 */
	private ValidationResult getResultFromException( ValidationException e ) {
		ValidationResult result = null;
		// Classifies by the exact message text. The leading ": " matches the messages built from
		// the empty context that validate passes. Any other message, including other length
		// wording, becomes INVALID_CHARACTERS.
		if( ": Input required.".equals( e.getMessage() )) {
			result = ValidationResult.INVALID_REQUIRED;
		} else if( e.getMessage().startsWith(": Invalid input. The maximum length")) {
			result = ValidationResult.INVALID_LENGTH;
		} else {
			result = ValidationResult.INVALID_CHARACTERS;
		}
		return result;
	}
	
}
