/*
 * Outcomes returned by the validators: one success value and five failure reasons.
 */
package com.drabenix.validation;

/**
 * Enum for validation results
 */
public enum ValidationResult {
	VALID, 
	INVALID_CHARACTERS,
	INVALID_CREDIT_CARD_FAILED_LUHN_CHECK,
	INVALID_LENGTH,
	INVALID_PCI_CHARACTERS,
	INVALID_REQUIRED;
}
