package com.drabenix.validation.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class XMLMaskingUtilTest {

	private static final String MESSAGE = "<Booking><Guest><Name>Jane</Name><Note>passport 1234567</Note></Guest>"
			+ "<Name>Desk</Name><Note>Room 12</Note><Note/>"
			+ "<Card number=\"4111111111111111\" type='VI'/><Card type=\"MC\" number='5500000000000004'></Card></Booking>";

	@Test
	public void alwaysTargetsAreMaskedWhole() {
		assertEquals("<Booking><Guest><Name>XXXX</Name><Note>passport 1234567</Note></Guest>"
				+ "<Name>Desk</Name><Note>Room 12</Note><Note/>"
				+ "<Card number=\"XXXXXXXXXXXXXXXX\" type='VI'/><Card type=\"MC\" number='XXXXXXXXXXXXXXXX'></Card></Booking>",
				XMLMaskingUtil.maskXMLString(null, Arrays.asList("Guest/Name", "Card/@number"), MESSAGE, "X", false));
	}

	@Test
	public void pciTargetsAreMaskedOnlyWherePCIDataIsFound() {
		assertEquals("<Booking><Guest><Name>Jane</Name><Note>passport XXXXXXX</Note></Guest>"
				+ "<Name>Desk</Name><Note>Room 12</Note><Note/>"
				+ "<Card number=\"4111111111111111\" type='VI'/><Card type=\"MC\" number='5500000000000004'></Card></Booking>",
				XMLMaskingUtil.maskXMLString(Arrays.asList("Note", "Card/@type"), null, MESSAGE, "X", false));
		assertEquals("<Note>passport X X X X X X X</Note>", XMLMaskingUtil.maskXMLString(Collections.singletonList("Note"),
				null, "<Note>passport one two three four five six seven</Note>", "X", true));
	}
}
