package com.drabenix.validation;

/**
 * Validator used to ensure that input is in the correct format.
 * 
 */
public interface InputFormatValidator {
	
	/**
	 * Special function to make sure that a given value is between two bounds
	 * which isn't fit for going through the base pattern matching.
	 * @param input
	 * @param minLength
	 * @param maxLength
	 * @param allowBlankOrNull
	 * @return
	 */
	public ValidationResult validateLength( String input, int minLength, int maxLength, boolean allowBlankOrNull);
	
	/**
	 * Every method returns VALID or one ValidationResult naming the first failing rule. Null or
	 * empty input passes only when allowBlankOrNull is true.
	 */
	public ValidationResult validateAlphaNumeric( String text, int minLength, int maxLength, boolean allowBlankOrNull );
	
	public ValidationResult validatePostalCode( String postalCode, boolean allowBlankOrNull );
	
	public ValidationResult validateNumeric( String input, int minLength, int maxLength, boolean allowBlankOrNull );
	
	public ValidationResult validatePersonName( String name, int maxLength, boolean allowBlankOrNull );
	
	public ValidationResult validateNameOnCard( String name, int maxLength, boolean allowBlankOrNull);
	
	public ValidationResult validateLocationName( String name, int maxLength, boolean allowBlankOrNull );
	
	public ValidationResult validateLocationNameAsciiOnly( String name, int maxLength, boolean allowBlankOrNull );
	
	/**
	 * allowExtension selects the pattern and raises the digit limit from 16 to 25. Punctuation is
	 * not counted toward the limit.
	 */
	public ValidationResult validatePhone( String phone, boolean allowExtension, boolean allowBlankOrNull );
			
	public ValidationResult validateTripleAId( String id, boolean allowBlankOrNull );
	
	public ValidationResult validateAddress( String address, int maxLength, boolean allowBlankOrNull );
	
	public ValidationResult validateEmail( String email, int maxLength, boolean allowBlankOrNull );
	
	public ValidationResult validateChoicePrivilegesNumber( String cpNumber, boolean allowBlankOrNull );
	
	public ValidationResult validateChoicePrivilegesUserName( String cpUserName, boolean allowBlankOrNull );
	
	public ValidationResult validatePromotionCode( String code, boolean allowBlankOrNull );
	
	public ValidationResult validateCreditCardNumber( String cardNumber, boolean allowBlankOrNull );
	
	/**
	 * This runs the plain card check first, then the Luhn sum, ignoring non-digits. Only a failed
	 * sum gives INVALID_CREDIT_CARD_FAILED_LUHN_CHECK.
	 */
	public ValidationResult validateCreditCardNumberLuhnCheck( String cardNumber, boolean allowBlankOrNull );
	
	public ValidationResult validateCreditCardCCVNumber( String ccvNumber, boolean allowBlankOrNull );
	
	public ValidationResult validateAddress( String address, boolean allowBlankOrNull );
	
	/**
	 * Validates free-form text fields that do not fall under any specific category.
	 * Blank or null values are accepted only when allowBlankOrNull is set.
	 * 
	 * @param text
	 * @param maxLength
	 * @param allowBlankOrNull
	 * @return
	 */
	public ValidationResult validateFreeFormText( String text, int maxLength, boolean allowBlankOrNull );
	
	public ValidationResult validateANSIAlphabetic( String text, int minLength, int maxLength, boolean allowBlankOrNull );
	
	public ValidationResult validateHTTPHeader( String text, int minLength, int maxLength, boolean allowBlankOrNull );
	
	public ValidationResult validateHTTPCookie( String text, int minLength, int maxLength, boolean allowBlankOrNull );
	
	/**
	 * The one-argument form behaves as errorOnMultiEncodings set to true.
	 */
	@Deprecated
	public String canonicalize(String input);
	
	public String canonicalize(String input, boolean errorOnMultiEncodings);
}
