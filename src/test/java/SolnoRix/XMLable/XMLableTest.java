/*
 * Covers building an XMLable tree from text, reading it from a stream one token at a time, editing
 * it in place, and writing it out with the static indent and newline settings.
 */
package SolnoRix.XMLable;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class XMLableTest {

	@Test
	public void parsesXmlText() throws Exception {
		// The prologue is skipped, and the self-closing note is parsed as an EMPTY element rather
		// than a container.
		XMLable xml=new XMLable("<?xml version=\"1.0\"?>\n<order id=\"7\" kind=\"web\">\n <name>Ada</name>\n <note/>\n <flag on=\"yes\"/>\n</order>");
		assertEquals("order",xml.getElementName());
		assertEquals("7",xml.getAttribute("id"));
		assertEquals("web",xml.getAttribute("kind"));
		assertEquals("Ada",xml.getField("name"));
		assertEquals(3,xml.getChildren().length);
		assertEquals(XMLable.EMPTY,xml.getFirstByTagName("note").getXMLableType());
		assertEquals("yes",xml.getFirstByTagName("flag").getAttribute("on"));
	}

	@Test
	public void badInputRaisesXMLableException() {
		// The expected failures are a root with no children, a repeated attribute, a bare word
		// among the attributes, and a root left unclosed.
		assertThrows("bad root",XMLableException.class,() -> new XMLable("<order/>"));
		assertThrows("duplicate attribute",XMLableException.class,() -> new XMLable("<order a=\"1\" a=\"2\"><x>1</x></order>"));
		assertThrows("extra characters",XMLableException.class,() -> new XMLable("<order a=\"1\" junk><x>1</x></order>"));
		assertThrows("truncated",XMLableException.class,() -> new XMLable("<order><x>1</x>"));
	}

	@Test
	public void readsRequestFromStreamTokenByToken() throws Exception {
		// The sku is three times the input buffer size, so its value has to be assembled across
		// several buffer reads.
		String longSku="x".repeat(3*XMLable.INPUT_BUFFER_SIZE);
		String text="<?xml version=\"1.0\"?>\n<request><id>1</id><item><sku>A</sku></item><item><sku>"+longSku+"</sku></item></request>";
		XMLable in=new XMLable(new ByteArrayInputStream(text.getBytes()));
		// Each read continues from where the last one stopped. The first call returns the root
		// start tag after the prologue, readXMLChild takes the id child, and readXMLChildren takes
		// the remaining item children up to the closing request tag.
		assertEquals("<request>",in.readSkippingPrologueXMLToken().trim());
		assertEquals("1",in.readXMLChild("request").getSimpleElementData());
		XMLable[] items=in.readXMLChildren("request");
		assertEquals(2,items.length);
		assertEquals("A",items[0].getField("sku"));
		assertEquals(longSku,items[1].getField("sku"));
	}

	@Test
	public void buildsEditsAndLooksUp() {
		XMLable order=new XMLable("order",XMLable.CONTAINER);
		XMLable first=XMLable.makeSimpleElement("line","a");
		order.addChild(first);
		order.addChild(XMLable.makeSimpleElement("line","b"));
		// The index form inserts at the front, ahead of the two lines added earlier.
		order.addChild(0,XMLable.makeSimpleElement("name","Ada"));
		assertEquals("Ada",order.getField("name"));
		assertEquals(2,order.getByTagName("line").size());

		XMLable copy=new XMLable(order);
		assertTrue(order.removeChild(first));
		assertEquals("b",order.getField("line"));
		assertEquals(1,order.getByTagName("line").size());
		// Removing a child from the original leaves the copy with both lines, so the copy does not
		// share the child list.
		assertEquals(2,copy.getByTagName("line").size());

		order.removeChild(0);
		// When no child matches, getByTagName returns null rather than an empty list, while
		// getField returns "".
		assertNull(order.getByTagName("name"));
		assertEquals("",order.getField("name"));

		Map attributes=new HashMap();
		attributes.put("id","7");
		XMLable flag=new XMLable("flag",attributes,XMLable.EMPTY);
		assertEquals("7",flag.getAttribute("id"));
		assertNull(flag.getAttribute("kind"));
	}

	@Test
	public void writesXmlWithRetryFlag() throws Exception {
		XMLable request=new XMLable("<request><id>1</id><e a=\"x\"/></request>");
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		request.doXml(out);
		// doXml writes the UTF-8 declaration, indents each child by two spaces and ends every line
		// with a newline.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<request>\n  <id>1</id>\n  <e a=\"x\"/>\n</request>\n",out.toString());
		request.reTry=true;
		// Setting the public reTry field appends <retry>true</retry> just before the root's
		// closing tag, with no indent or newline ahead of it.
		assertTrue(request.toString().endsWith("  <e a=\"x\"/>\n<retry>true</retry></request>\n"));
	}

	@Test
	public void indentAndNewLineSettingsApplyToEveryLine() throws Exception {
		XMLable order=new XMLable("<order><items><id>1</id></items></order>");
		// The indent and newline settings are static and shared by every instance, so the finally
		// block restores the defaults that the other tests' expected text relies on.
		XMLable.setIndentChar("\t");
		XMLable.setNewLineChar("\r\n");
		try {
			assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<order>\r\n\t<items>\r\n\t\t<id>1</id>\r\n\t</items>\r\n</order>\r\n",order.toString());
		} finally {
			XMLable.setIndentChar("  ");
			XMLable.setNewLineChar("\n");
		}
	}
}
