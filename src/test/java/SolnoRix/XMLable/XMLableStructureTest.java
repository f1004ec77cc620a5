/*
 * Builds XMLableStructure trees from a name, a type, minimum and maximum occurrence counts and an
 * optional PCDATA regex. Each test checks that validate returns true for conforming XML, or false
 * with the exact reason left on the XMLable through getValidationMessage. sampleRequest is shared
 * with PersistTest as its input document.
 */
package SolnoRix.XMLable;

import static org.junit.Assert.*;

import org.junit.Test;

public class XMLableStructureTest {

	/**
	 * Loads /request.xml from the test classpath. The other tests expect it to validate against
	 * Example.requestStructure and to hold request_id 42, customer Ada Lovelace and two items:
	 * AB-100 with qty 2, and CD-200 with qty 5.
	 */
	static XMLable sampleRequest() throws Exception {
		return new XMLable(new String(XMLableStructureTest.class.getResourceAsStream("/request.xml").readAllBytes(),"UTF-8"));
	}

	/** The reason validation leaves on the tree, or null when the tree is valid. */
	private static String reason(String xml,XMLableStructure structure) throws Exception {
		XMLable xmlable=new XMLable(xml);
		// A null result means the XML is valid, so a test can compare the returned reason directly
		// with the expected message.
		return XMLableStructure.validate(xmlable,structure)?null:xmlable.getValidationMessage();
	}

	@Test
	public void validatesAndLeavesReasonOnTree() throws Exception {
		XMLableStructure structure=Example.requestStructure();
		assertTrue(XMLableStructure.validate(sampleRequest(),structure));
		// Replacing qty 5 with "five" breaks only the \d+ pattern, so the reason names that PCDATA
		// and that element.
		XMLable bad=new XMLable(sampleRequest().toString().replace("<qty>5","<qty>five"));
		assertFalse(XMLableStructure.validate(bad,structure));
		assertEquals("PCDATA 'five' is not valid for element 'qty'",bad.getValidationMessage());
	}

	@Test
	public void elementRules() throws Exception {
		XMLableStructure order=new XMLableStructure("order",XMLable.CONTAINER,"1","1");
		// Occurrence bounds are given as strings, here "2" and "3". One line fails the minimum,
		// four fail the maximum, and a note after three valid lines is reported as an extra
		// element.
		order.add(new XMLableStructure("line",XMLable.CONTAINER,"2","3","\\w+"));
		assertNull(reason("<order><line>a</line><line>b</line></order>",order));
		assertEquals("Minimum occurance of 2 for element 'line' not reached",reason("<order><line>a</line></order>",order));
		assertEquals("Maximum occurance of 3 for element 'line' violated",reason("<order><line>a</line><line>b</line><line>c</line><line>d</line></order>",order));
		assertEquals("Extra element found: note",reason("<order><line>a</line><line>b</line><line>c</line><note>x</note></order>",order));
		assertEquals("Expected element of name 'order', but got 'basket' instead",reason("<basket><line>a</line></basket>",order));
		// A container built with no children has no PCDATA, which fails the line structure's regex
		// rule before any pattern is tried.
		XMLable bare=new XMLable("line",XMLable.CONTAINER);
		assertFalse(XMLableStructure.validate(bare,(XMLableStructure)order.get(0)));
		assertEquals("Missing PCDATA for element 'line'",bare.getValidationMessage());
	}

	@Test
	public void attributeRules() throws Exception {
		XMLableStructure order=new XMLableStructure("order",XMLable.CONTAINER,"1","1");
		order.add(new XMLableStructure("line",XMLable.CONTAINER,"1","1","\\w+"));
		// Attribute structures take a name, a value regex and a required flag. The messages below
		// tell apart having no attributes at all, a missing required one, a bad value and an
		// unknown one. line declares no attributes, so any attribute on it is refused.
		order.addAttribute(new XMLableStructure("id","\\d+",true));
		order.addAttribute(new XMLableStructure("kind","\\w+",false));
		assertNull(reason("<order id=\"1\"><line>a</line></order>",order));
		assertEquals("Element 'order' requires attributes",reason("<order><line>a</line></order>",order));
		assertEquals("Element 'order' requires attribute 'id'",reason("<order kind=\"web\"><line>a</line></order>",order));
		assertEquals("Element 'order', attribute 'id=\"x\"' is not valid",reason("<order id=\"x\"><line>a</line></order>",order));
		assertEquals("Element 'order' has extra attributes",reason("<order id=\"1\" colour=\"red\"><line>a</line></order>",order));
		assertEquals("Element 'line' should not have attributes",reason("<order id=\"1\"><line n=\"1\">a</line></order>",order));
	}

	@Test
	public void anyStructureAcceptsAnyContent() throws Exception {
		XMLableStructure order=new XMLableStructure("order",XMLable.CONTAINER,"1","1");
		// The no-argument structure accepts any element, with any attributes, nested content or an
		// empty body.
		order.add(new XMLableStructure());
		assertNull(reason("<order><whatever a=\"1\"><x>1</x></whatever><empty/></order>",order));
	}
}
