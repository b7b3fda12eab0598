/*
 * Finds and masks digit runs that look like card, identity or social security numbers in free
 * text. A run is a regex match of seven or more digits, separators or lone letters; spelled-out
 * digit words also count when checkForWords is set. matchesPCIData accepts text with a long run,
 * or with a shorter run plus a blacklist word or an SSN shape. maskPCIData asks shouldMaskInput
 * about each run and replaces only its digits or digit words, while maskData hides a whole value.
 */
package com.drabenix.validation.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeepContextUtil {
	private static final String DEFAULT_REPLACEMENT_CHARACTER = "*";

    /**
     * Words that mark a run of digits in the same input as likely identity or payment data.
     */
    private static final String[] PCI_BLACKLIST = {"PASSPORT","PASSEPORT","PASAPORTE","REISEPASS","LICENSE","LICENCE","LICENCIA","PERMIS","IDENTITY","IDENTIDAD","PERSONALAUSWEIS","PERSONNUMMER","SSN","DNI","CIC","CNIS","DL ","BIRTH","DOB"};

    private static final String NUMBER_EXPR = "[0-9]";
    private static final String NUMBER_WORDS_EXPR = "one|two|three|four|five|six|seven|eight|nine|zero";
    private static final String NUMBER_WITH_WORDS_EXPR = String.format("%s|%s", NUMBER_WORDS_EXPR, NUMBER_EXPR);
	/**
	 * Each repetition takes one token: a digit or digit word, any non-alphanumeric character, or a
	 * letter with no letter beside it. So "4111-1111 x 1111" is one run, while a word such as
	 * "Visa" ends one.
	 */
	private static final String PCI_EXPR_TEMPLATE = "(%s|[^\\p{Alnum}]|(?<![A-Za-z])[A-Za-z](?![A-Za-z])){7,}";
	/**
	 * Three, two and four digits with one non-alphanumeric character or one letter between the
	 * groups, so "123-45-6789" and "123A45B6789" both match.
	 */
	private static final String SSN_EXPR = "(([0-9]{3})([^\\p{Alnum}]|[A-Za-z])([0-9]{2})([^\\p{Alnum}]|[A-Za-z])([0-9]{4}))";
	private static final String NUMBER_ALPHA_SEPARATED_EXPR = String.format(PCI_EXPR_TEMPLATE, NUMBER_EXPR); // 7 or more digits, separators or single letters in a row
    private static final String NUMBER_WITH_WORDS_ALPHA_SEPARATED_EXPR= String.format(PCI_EXPR_TEMPLATE, NUMBER_WITH_WORDS_EXPR);

    private static final Pattern PCI_PATTERN = Pattern.compile(NUMBER_ALPHA_SEPARATED_EXPR);
	private static final Pattern SSN_PATTERN = Pattern.compile(SSN_EXPR);
    private static final Pattern PCI_PATTERN_WITH_WORDS = Pattern.compile(NUMBER_WITH_WORDS_ALPHA_SEPARATED_EXPR,
            Pattern.CASE_INSENSITIVE);

	/**
	 * Applied to the minified run, while the template's {7,} also counts separators: "12-34-5"
	 * matches the regex but minifies to 5 characters.
	 */
	private static final int POTENTIAL_PCI_MINIMUM_DIGITS = 7;

	private DeepContextUtil() {
	}

    /**
     * Example: "Passport 1234567" yields the run " 1234567" of 7 minified characters and contains
     * "PASSPORT", so it returns true. "call 555-123-4567" gives 10 characters with no blacklist
     * word or SSN shape, so it returns false.
     */
    public static boolean matchesPCIData(String input, boolean checkForWords) {
        if (input == null) {
            return false;
        }

        Matcher potentialPCIMatcher = checkForWords ? PCI_PATTERN_WITH_WORDS.matcher(input) : PCI_PATTERN.matcher(input);
        boolean matchFound = false;
        // A run that minifies beyond this, like the 16 digits of "4111 1111 1111 1111", returns
        // true before the blacklist or SSN check.
        int maxAllowedContiguousDigits = 12;

        // checks for runs of 7 or more digits, which may be separated by non alpha numeric characters or single
        // letters.
        while (potentialPCIMatcher.find()) {
            String potentialPCI = input.substring(potentialPCIMatcher.start(), potentialPCIMatcher.end());
            String minifiedPotentialPCI = minifyInput(potentialPCI, checkForWords);
            if (minifiedPotentialPCI.length() > maxAllowedContiguousDigits) {
                return true;
            } 

            if (minifiedPotentialPCI.length() >= POTENTIAL_PCI_MINIMUM_DIGITS) {
                // long enough once separators are removed
                matchFound = true;
            } 
        }

        // without a long enough match there is nothing to check against the blacklist
        if (!matchFound) {
            return false;
        }

        // Both checks scan the whole input, not only the run that qualified.
        return blackListOrBadPattern(input);
    }

    private static boolean blackListOrBadPattern(String input) {
        // contains any blacklisted string or an SSN-like pattern
        if (hasBlackListWords(input) || SSN_PATTERN.matcher(input).find()) {
            return true;
        }
        return false;
    }

    private static boolean hasBlackListWords(String input) {
        // Locale.US keeps the mapping independent of the default locale; under a Turkish default,
        // "identity" would not uppercase to "IDENTITY".
        String upperInput = input.toUpperCase(Locale.US);
        for (String blackListWord : PCI_BLACKLIST) {
            // This is a substring test, so blacklist words also hit inside longer words, and "DL "
            // needs its trailing space.
            if (upperInput.contains(blackListWord)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the digits of qualifying runs are replaced, plus number words in any case when
     * checkForWords is set; separators, lone letters and text outside runs stay. "card
     * 4111-1111-1111-1111" becomes "card ****-****-****-****", and each number word shrinks to one
     * replacement character.
     */
    public static String maskPCIData(String input, String replacementCharacter, boolean checkForWords) {
        if (input == null) {
            return null;
        }

        if (replacementCharacter == null) {
            replacementCharacter = DEFAULT_REPLACEMENT_CHARACTER;
        }
        Matcher potentialPCIMatcher = PCI_PATTERN.matcher(input);
        String replacementString = NUMBER_EXPR;
        if(checkForWords){
            potentialPCIMatcher = PCI_PATTERN_WITH_WORDS.matcher(input);
            replacementString = NUMBER_WITH_WORDS_EXPR;
        }

        String potentialPCI;
        int startIndex;
        int endIndex;
        StringBuffer stringBuffer = new StringBuffer(input.length());

        while (potentialPCIMatcher.find()) {
            startIndex = potentialPCIMatcher.start();
            endIndex = potentialPCIMatcher.end();

            // If the match is followed by a space, shorten it by one character.
            if (endIndex != input.length() && input.charAt(endIndex) == ' ') {
                endIndex--;
            }

            potentialPCI = input.substring(startIndex, endIndex);

            boolean shouldMaskInput = shouldMaskInput(input, potentialPCI, checkForWords);

            if (shouldMaskInput) {
                potentialPCI = potentialPCI.replaceAll("(?i)" + replacementString, replacementCharacter);
            }
                // Runs that do not qualify are written back unchanged; quoteReplacement keeps a
                // '$' or backslash separator in the run from being read as a group reference.
                potentialPCIMatcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(potentialPCI));
        }
        potentialPCIMatcher.appendTail(stringBuffer);

        return stringBuffer.toString();
    }

    /**
     * A run of at least 7 minified characters that matchesPCIData rejects is still masked when a
     * blacklist word appears anywhere in the input. For example, the run " 1980-01-01" in "DOB
     * 1980-01-01" is masked although "DOB" lies outside it.
     */
    private static boolean shouldMaskInput(String input, String potentialPCI, boolean checkForWords) {
        boolean shouldMaskInput = false;

        if (matchesPCIData(potentialPCI, checkForWords)) {
            shouldMaskInput = true;
        } else {
            String minifiedPotentialPCI = minifyInput(potentialPCI, checkForWords);
            if (minifiedPotentialPCI.length() >= POTENTIAL_PCI_MINIMUM_DIGITS) {
                // long enough, so a blacklist word anywhere in the input is enough to mask it
                if (hasBlackListWords(input)) {
                    shouldMaskInput = true;
                }
            }
        }

        return shouldMaskInput;
    }


    /**
     * "four-one-one" becomes "fouroneone" and then "111", so each number word counts as one digit.
     */
    private static String minifyInput(String potentialPCI, boolean checkForWords) {
        String minifiedPotentialPCI = potentialPCI.replaceAll("[^\\p{Alnum}]", "");
        if(checkForWords){
            minifiedPotentialPCI = minifiedPotentialPCI.replaceAll("(?i)" + NUMBER_WORDS_EXPR, "1"); // We don't actually have to
                                                                                            // worry about selection for
                                                                                            // a precise replacement
        }
        return minifiedPotentialPCI;
    }

	/**
	 * Emits one replacementCharacter per input character, so a two-character replacement doubles
	 * the length.
	 */
	public static String maskData(String input, String replacementCharacter) {
        if (input == null || input.length() == 0) {
			return input;
		}

		if (replacementCharacter == null) {
			replacementCharacter = DEFAULT_REPLACEMENT_CHARACTER;
		}

		StringBuilder sb = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			sb.append(replacementCharacter);
		}

		return sb.toString();
	}

	protected static Pattern getPCIPattern() {
		return PCI_PATTERN;
	}
}
