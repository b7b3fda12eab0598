/*
 * Tests the static XMLMaskingUtil.maskXMLString on string XML. The call takes two target lists:
 * the first is masked only where PCI data is found, and the second is masked whole. It then takes
 * the message, the mask character and the number-word flag. A target names an element or an
 * attribute, optionally under a parent, as in "Guest/Name" or "Card/@number". Masking replaces
 * each character of the value and leaves the markup as it was.
 */
package com.drabenix.validation.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class XMLMaskingUtilTest {

	/**
	 * Two Name elements, one inside Guest and one not, three Note elements with one of them empty,
	 * and Card attributes in both quote styles, in either order, and on self-closing or paired
	 * tags.
	 */
	private static final String MESSAGE = "<Booking><Guest><Name>Jane</Name><Note>passport 1234567</Note></Guest>"
			+ "<Name>Desk</Name><Note>Room 12</Note><Note/>"
			+ "<Card number=\"4111111111111111\" type='VI'/><Card type=\"MC\" number='5500000000000004'></Card></Booking>";

	@Test
	public void alwaysTargetsAreMaskedWhole() {
		// "Guest/Name" masks only the Jane inside Guest and leaves the top-level "Desk" alone.
		// Both card numbers are masked whatever their quotes or attribute position.
		assertEquals("<Booking><Guest><Name>XXXX</Name><Note>passport 1234567</Note></Guest>"
				+ "<Name>Desk</Name><Note>Room 12</Note><Note/>"
				+ "<Card number=\"XXXXXXXXXXXXXXXX\" type='VI'/><Card type=\"MC\" number='XXXXXXXXXXXXXXXX'></Card></Booking>",
				XMLMaskingUtil.maskXMLString(null, Arrays.asList("Guest/Name", "Card/@number"), MESSAGE, "X", false));
		assertEquals("<Card type=\"MC\" number='XXXX'/><Card number=\"XXXX\"/>", XMLMaskingUtil.maskXMLString(null,
				Collections.singletonList("Card/@number"), "<Card type=\"MC\" number='5500'/><Card number=\"4111\"/>", "X", false));
	}

	@Test
	public void anElementWhoseNameOnlyBeginsWithTheTargetIsNotATarget() {
		// The target "Name" does not match "NameOnCard", so only the exact element is masked.
		assertEquals("<NameOnCard>Jane Doe</NameOnCard><Name>XXXX</Name>", XMLMaskingUtil.maskXMLString(null,
				Collections.singletonList("Name"), "<NameOnCard>Jane Doe</NameOnCard><Name>Jane</Name>", "X", false));
	}

	@Test
	public void pciTargetsAreMaskedOnlyWherePCIDataIsFound() {
		// Only the Note holding "passport 1234567" is masked. "Room 12", the empty Note, and the
		// type values VI and MC hold no PCI data.
		assertEquals("<Booking><Guest><Name>Jane</Name><Note>passport XXXXXXX</Note></Guest>"
				+ "<Name>Desk</Name><Note>Room 12</Note><Note/>"
				+ "<Card number=\"4111111111111111\" type='VI'/><Card type=\"MC\" number='5500000000000004'></Card></Booking>",
				XMLMaskingUtil.maskXMLString(Arrays.asList("Note", "Card/@type"), null, MESSAGE, "X", false));
	}

	@Test
	public void everyTargetIsMaskedWhenMaskingNumberWordsShortensTheMessage() {
		// Masking the seven words turns 35 characters into 13, so every later target in the
		// message shifts left. The asserts check that the second occurrence is still masked for an
		// element, a parent path and an attribute.
		String words = "passport one two three four five six seven";
		String masked = "passport X X X X X X X";
		assertEquals("<Note>" + masked + "</Note><Note>" + masked + "</Note>", XMLMaskingUtil.maskXMLString(
				Collections.singletonList("Note"), null, "<Note>" + words + "</Note><Note>" + words + "</Note>", "X", true));
		assertEquals("<G><Note>" + masked + "</Note></G><G><Note>" + masked + "</Note></G>", XMLMaskingUtil.maskXMLString(
				Collections.singletonList("G/Note"), null, "<G><Note>" + words + "</Note></G><G><Note>" + words + "</Note></G>", "X", true));
		assertEquals("<C n=\"" + masked + "\"/><C n=\"" + masked + "\"/>", XMLMaskingUtil.maskXMLString(
				Collections.singletonList("C/@n"), null, "<C n=\"" + words + "\"/><C n=\"" + words + "\"/>", "X", true));
	}
}
