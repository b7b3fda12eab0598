/*
 * Masks the text of chosen XML elements and attributes in a raw message by index searches, without
 * parsing. maskXMLString copies the message into one StringBuilder and passes the always-masked
 * targets, then the PCI targets, to maskXMLStringInPlace. That method picks an attribute,
 * parent-and-child or single-element search by the target's shape. Each search steps through
 * elements with findElementStartAndEnd, edits the shared builder in place and shifts its saved end
 * offsets by every change in length, so later searches stay aligned.
 */
package com.drabenix.validation.util;

import java.util.List;
import java.util.regex.Pattern;

public final class XMLMaskingUtil {

	private static final Pattern ATTRIBUTE_MASK = Pattern.compile("^[a-zA-Z]+\\/@[a-zA-Z]+$");
	private static final Pattern PARENT_CHILD_MASK = Pattern.compile("^[0-9a-zA-Z]+\\/[0-9a-zA-Z]+$");
	private static final Pattern ELEMENT_MASK = Pattern.compile("^[0-9a-zA-Z]+$");
	/**
	 * Counts the leading space, the '=' and the opening quote around the attribute name: if " id="
	 * plus its quote starts at index 10, the value starts at 10 + 3 + 2 = 15.
	 */
	private static final int ATTRIBUTE_OFFSET = 3;

	private XMLMaskingUtil() {
	}

	/**
	 * Masks the values of the targeted elements and attributes. Targets in maskAlwaysTargets are
	 * masked completely, targets in maskPCIPatternTargets only where PCI data is found.
	 */
	public static String maskXMLString(List<String> maskPCIPatternTargets,
			List<String> maskAlwaysTargets, String msg, String replacementCharacter,
            boolean replaceNumericWords) {
		// Always-masked targets run first, so a target in both lists is fully masked before the
		// PCI pass sees it.
		StringBuilder sb = new StringBuilder(msg);
        maskXMLStringInPlace(maskAlwaysTargets, sb, replacementCharacter, replaceNumericWords, true);
        maskXMLStringInPlace(maskPCIPatternTargets, sb, replacementCharacter, replaceNumericWords, false);
		return sb.toString();
	}

    /**
     * Returns the builder it was given; blank targets and ones matching no shape, such as "a/b/c"
     * or "ns:tag", are skipped silently.
     */
    protected static StringBuilder maskXMLStringInPlace(List<String> maskTargets, StringBuilder sb,
            String replacementCharacter, boolean replaceNumericWords, boolean maskAlways) {
        if (null != maskTargets) {
            for (String maskTarget : maskTargets) {
                if (null == maskTarget || maskTarget.trim().length() <= 0) {
                    // Skip null and empty targets
                } else if (ATTRIBUTE_MASK.matcher(maskTarget).matches()) {
                    String[] targets = maskTarget.split("/@");
                    maskAttributeValueInPlace(sb, targets[0], targets[1], replacementCharacter, replaceNumericWords, maskAlways);
                } else if (PARENT_CHILD_MASK.matcher(maskTarget).matches()) {
                    String[] targets = maskTarget.split("/");
                    maskElementValueInPlace(sb, targets[0], targets[1], replacementCharacter, replaceNumericWords, maskAlways);
                } else if (ELEMENT_MASK.matcher(maskTarget).matches()) {
                    maskElementValueInPlace(sb, maskTarget, replacementCharacter, replaceNumericWords, maskAlways);
                }
            }
        }
        return sb;
    }

	/**
	 * Returns true once any matching attribute was reached, even if its value was empty or
	 * unchanged. It stops early when the attribute or its closing quote no longer occurs anywhere
	 * ahead.
	 */
	protected static boolean maskAttributeValueInPlace(StringBuilder sb, String elementTag,
			String attributeTag, String replacementCharacter, boolean replaceNumericWords, boolean maskAlways) {
        boolean replacementDone = false;
		int elementEnd = 0;
        int[] elementStartAndEnd = new int[2];

		int elementStart = 0;
		findElementStartAndEnd(sb, elementStart, elementTag, elementStartAndEnd);
        while (elementStartAndEnd[0] != -1) {
            // The +2 skips "<" and the tag's first character. elementEnd is the '>' of a
            // self-closing tag or the '<' of the closing tag, and an attribute found beyond it
            // belongs to a later element.
            elementStart = elementStartAndEnd[0] + 2;
            elementEnd = elementStartAndEnd[1];

			String attributeEndCharacter = "\"";
			int attributeStart = sb.indexOf(String.format(" %s=\"", attributeTag), elementStart);
			if (attributeStart == -1 || attributeStart > elementEnd) {
				// look for a single quote
				int singleQuotedStart = sb.indexOf(String.format(" %s='", attributeTag), elementStart);
				// Both searches run to the end of the builder, so finding neither means no later
				// element has the attribute.
				if (singleQuotedStart == -1 && attributeStart == -1) {
					// Can't find starting quote
                    return replacementDone;
				} else if (singleQuotedStart != -1 && (attributeStart == -1 || singleQuotedStart < attributeStart)) {
					// The single-quoted form wins when it comes first or when no double-quoted
					// form exists.
					attributeStart = singleQuotedStart;
					attributeEndCharacter = "'";
				}
			}

			// make sure attribute belongs to element
			if (attributeStart > elementEnd) {
				// attribute not in this element
			} else {
				attributeStart += ATTRIBUTE_OFFSET + attributeTag.length();
				int attributeEnd = sb.indexOf(attributeEndCharacter, attributeStart);
				if (attributeEnd == -1) {
					// attribute end double/single quote not found
					return replacementDone;
				}

                if (attributeEnd > attributeStart) {
                    String data = sb.substring(attributeStart, attributeEnd);
                    String masked = maskAlways ? DeepContextUtil.maskData(data, replacementCharacter)
                            : DeepContextUtil.maskPCIData(data, replacementCharacter, replaceNumericWords);
                    sb.replace(attributeStart, attributeEnd, masked);
                    // Keeps elementEnd aligned, since maskPCIData can shorten a value by
                    // collapsing number words and maskData lengthens it with a multi-character
                    // replacement.
                    elementEnd += masked.length() - data.length();
                }
                replacementDone = true;
			}

            elementStart = elementEnd+1;
        	findElementStartAndEnd(sb, elementStart, elementTag, elementStartAndEnd);
		}

        return replacementDone;
	}

	/**
	 * Returns msg itself when no attribute was reached, otherwise the masked copy; both
	 * maskElementValue overloads below follow the same rule.
	 */
	protected static String maskAttributeValue(String msg, String elementTag, String attributeTag,
			String replacementCharacter, boolean replaceNumericWords, boolean maskAlways) {
		StringBuilder sb = new StringBuilder(msg);
		if (maskAttributeValueInPlace(sb, elementTag, attributeTag, replacementCharacter, replaceNumericWords, maskAlways)) {
			return sb.toString();
		} else {
			return msg;
		}
	}

	/**
	 * The value is everything between the opening tag's '>' and the closing tag, child markup
	 * included; in "<pan>4111 1111 1111 1111</pan>" it spans index 5 up to 24. Returns true once
	 * any non-self-closing element was reached, even when its content was empty.
	 */
	protected static boolean maskElementValueInPlace(StringBuilder sb, String elementTag,
			String replacementCharacter, boolean replaceNumericWords, boolean maskAlways) {
		boolean replacementDone = false;
        int[] elementStartAndEnd = new int[2];

        int elementStart = 0;
		findElementStartAndEnd(sb, elementStart, elementTag, elementStartAndEnd);

		while (elementStartAndEnd[0] != -1) {
			elementStart = elementStartAndEnd[0];
			int elementEnd = elementStartAndEnd[1];

			// Skips elements where '/' precedes elementEnd, the shape of a self-closing tag such
			// as "<pan/>".
			if (sb.charAt(elementEnd-1) != '/') {
				elementStart = sb.indexOf(">", elementStart + 2) + 1;
                if (elementEnd > elementStart) {
                    String data = sb.substring(elementStart, elementEnd);
                    String masked = maskAlways ? DeepContextUtil.maskData(data, replacementCharacter)
                            : DeepContextUtil.maskPCIData(data, replacementCharacter, replaceNumericWords);
                    sb.replace(elementStart, elementEnd, masked);
                    elementEnd += masked.length() - data.length();
                }
                replacementDone = true;
            }

            elementStart = elementEnd+1;
            findElementStartAndEnd(sb, elementStart, elementTag, elementStartAndEnd);
        }

        return replacementDone;
	}

	/**
	 * Masks only elementTag elements whose '<' lies at or before the end index of an enclosing
	 * parentElementTag element. A self-closing parent's end is its own '>', so no child qualifies.
	 */
	protected static boolean maskElementValueInPlace(StringBuilder sb, String parentElementTag,
			String elementTag, String replacementCharacter, boolean replaceNumericWords, boolean maskAlways) {
        boolean replacementDone = false;
        int[] parentStartAndEnd = new int[2];
        int[] elementStartAndEnd = new int[2];

		int parentElementStart = 0;
		findElementStartAndEnd(sb, parentElementStart, parentElementTag, parentStartAndEnd);
		while (parentStartAndEnd[0] != -1) {
			int parentElementEnd = parentStartAndEnd[1];
			parentElementStart = parentStartAndEnd[0];
            // The +2 steps past the parent's '<' and first name character, so a child sharing the
            // parent's name is not found at the parent itself.
            int elementStart = parentElementStart + 2;
            findElementStartAndEnd(sb, elementStart, elementTag, elementStartAndEnd);
            elementStart = elementStartAndEnd[0];
            while (elementStart != -1 && elementStart <= parentElementEnd) {
                int elementEnd = elementStartAndEnd[1];
				if (sb.charAt(elementEnd-1) != '/') {
                    elementStart = sb.indexOf(">", elementStart + 2) + 1;
                    if (elementEnd > elementStart) {
                        String data = sb.substring(elementStart, elementEnd);
                        String masked = maskAlways ? DeepContextUtil.maskData(data, replacementCharacter)
                                : DeepContextUtil.maskPCIData(data, replacementCharacter, replaceNumericWords);
                        sb.replace(elementStart, elementEnd, masked);
                        elementEnd += masked.length() - data.length();
                        // Shifting the parent's end as well keeps both the loop bound and the
                        // restart point after the parent aligned with the edited text.
                        parentElementEnd += masked.length() - data.length();
                    }
                    replacementDone = true;
                }
                elementStart = elementEnd+1;

                findElementStartAndEnd(sb, elementStart, elementTag, elementStartAndEnd);
                elementStart = elementStartAndEnd[0];
            }
            parentElementStart = parentElementEnd+1;
			findElementStartAndEnd(sb, parentElementStart, parentElementTag, parentStartAndEnd);
		}

        return replacementDone;
	}

	protected static String maskElementValue(String msg, String elementTag,
			String replacementCharacter, boolean replaceNumericWords, boolean maskAlways) {
		StringBuilder sb = new StringBuilder(msg);
		if (maskElementValueInPlace(sb, elementTag, replacementCharacter, replaceNumericWords, maskAlways)) {
			return sb.toString();
		} else {
			return msg;
		}
	}

	protected static String maskElementValue(String msg, String parentTag,
			String elementTag, String replacementCharacter, boolean replaceNumericWords, boolean maskAlways) {
		StringBuilder sb = new StringBuilder(msg);
		if (maskElementValueInPlace(sb, parentTag, elementTag, replacementCharacter, replaceNumericWords, maskAlways)) {
			return sb.toString();
		} else {
			return msg;
		}
	}

	/**
	 * Sets startAndEnd[0] to the element's '<' and startAndEnd[1] to either the '>' of a
	 * self-closing tag or the '<' of the first "</elementTag>" after the opening tag. When no
	 * complete element follows iStart, startAndEnd[0] is -1. For "<a x='1'>hi</a>" it yields 0 and
	 * 11.
	 */
	protected static void findElementStartAndEnd(StringBuilder sb, int iStart, String elementTag, int[] startAndEnd) {
		// elementTag should not contain angle brackets, but put them in for ease of use
		String elementTagStart = "<" + elementTag;
		// Accepted followers of the name are '/', '>', space, tab, CR and LF, so "<id/>" qualifies
		// for "id" but "<idType>" does not.
		int iElementStart = sb.indexOf(elementTagStart, iStart);
		// skip elements whose names only begin with elementTag
		while (iElementStart != -1 && iElementStart + elementTagStart.length() < sb.length()
				&& "/> \t\r\n".indexOf(sb.charAt(iElementStart + elementTagStart.length())) == -1) {
			iElementStart = sb.indexOf(elementTagStart, iElementStart + 1);
		}
		if (iElementStart == -1) {
			startAndEnd[0] = -1;
			return;
		} else {
			startAndEnd[0] = iElementStart;
		}

		// Any hit lies at iElementStart + 2 or later, so iEnd > 0 just means '>' was found.
		int iEnd = sb.indexOf(">", iElementStart + 2);
		if (iEnd > 0) {
			if (sb.charAt(iEnd-1) == '/') {
				startAndEnd[1] = iEnd;
				return;
			}

			iEnd = sb.indexOf("</" + elementTag + ">", iEnd + 1);
			if (iEnd > 0) {
				startAndEnd[1] = iEnd;
				return;
			}
		}

		// Reached when the '>' or the closing tag is missing, so an unclosed element counts as not
		// found.
		startAndEnd[0] = -1;
	}

	protected static Pattern getAttributeMask() {
		return ATTRIBUTE_MASK;
	}

	protected static Pattern getParentChildMask() {
		return PARENT_CHILD_MASK;
	}

	protected static Pattern getElementMask() {
		return ELEMENT_MASK;
	}
}
