/*
 * Calls the static matchesPCIData, maskPCIData and maskData of DeepContextUtil directly on short
 * strings. As the tests set it out, more than twelve digits count as PCI data by themselves. Seven
 * to twelve digits count only next to a word such as "passport" or in an SSN-like shape. With the
 * boolean true, spelled-out number words after such a word count like digits. maskPCIData replaces
 * only what it detects and keeps separators and other text.
 */
package com.drabenix.validation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeepContextUtilTest {

	@Test
	public void moreThanTwelveDigitsArePCIData() {
		assertTrue(DeepContextUtil.matchesPCIData("Card 4111111111111111", false));
	}

	@Test
	public void sevenToTwelveDigitsArePCIDataOnlyBesideABlacklistWordOrAnSSNLikePattern() {
		assertTrue(DeepContextUtil.matchesPCIData("Passport 1234567", false));
		assertTrue(DeepContextUtil.matchesPCIData("Call 123-45-6789", false));
		// The seven digits sit next to "Room", which is not such a word, so they are not PCI data.
		assertFalse(DeepContextUtil.matchesPCIData("Room 1234567 on floor 3", true));
	}

	@Test
	public void anyLongEnoughMatchLeadsToTheBlacklistCheck() {
		// Seven digits next to "Passport" are enough to match, and the short date groups after
		// them do not change the result.
		assertTrue(DeepContextUtil.matchesPCIData("Passport 1234567 issued 12/05/19", true));
	}

	@Test
	public void numberWordsCountOnlyWhenCheckingForWords() {
		assertTrue(DeepContextUtil.matchesPCIData("passport one two three four five six seven", true));
		assertFalse(DeepContextUtil.matchesPCIData("passport one two three four five six seven", false));
		assertFalse(DeepContextUtil.matchesPCIData("Room ONE TWO THREE FOUR FIVE SIX SEVEN", true));
	}

	@Test
	public void maskPCIDataMasksTheDigitsAndKeepsTheRest() {
		// A null mask puts '*' in place of each digit and keeps the spaces between the groups.
		assertEquals("Card **** **** **** **** expires soon",
				DeepContextUtil.maskPCIData("Card 4111 1111 1111 1111 expires soon", null, false));
		assertEquals("Passport ####### issued 12/05/19",
				DeepContextUtil.maskPCIData("Passport 1234567 issued 12/05/19", "#", false));
		// When nothing is detected the text comes back unchanged.
		assertEquals("Room 1234567 on floor 3", DeepContextUtil.maskPCIData("Room 1234567 on floor 3", "#", false));
		// Each number word becomes one mask character. On the next line, upper-case words are
		// masked the same way and "PASSPORT" keeps its case.
		assertEquals("passport # # # # # # #",
				DeepContextUtil.maskPCIData("passport one two three four five six seven", "#", true));
		assertEquals("PASSPORT # # # # # # #", DeepContextUtil.maskPCIData("PASSPORT ONE TWO THREE FOUR FIVE SIX SEVEN", "#", true));
	}

	@Test
	public void maskDataMasksEveryCharacter() {
		// With a null mask, every character of "secret" becomes '*', so all 6 characters are
		// replaced.
		assertEquals("******", DeepContextUtil.maskData("secret", null));
	}
}
