/*
 * Describes an expected XML shape as a tree of nodes (container element, empty element, PCDATA or
 * attribute checked by a regexp, or any content) and checks parsed XMLable nodes against it. A
 * schema is built by constructing nodes and linking them with add and addAttribute, and only
 * container nodes accept children. validate walks an XMLable and a structure together.
 * validateNameAndType first compares kind, name and attributes, then the child structures are
 * consumed in order against the XML children, counting occurrences against minOccur and maxOccur.
 * A failure returns false and records a message on the XMLable node through setValidationMessage.
 */
package SolnoRix.XMLable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/*
 * Structure types: 0 = container element, 1 = PCDATA, 2 = empty element,
 * 3 = attribute, 47 = any content.
 */
public class XMLableStructure {
	/**
	 * Element or attribute name; a PCDATA leaf built from a bare regexp leaves it null.
	 */
	private String name;
	/**
	 * Container and empty-element children keyed by name in insertion order. It is created lazily,
	 * so it stays null until such a child is added, and a repeated name replaces the earlier map
	 * entry while the children vector keeps both.
	 */
	private Map childrenContainerMap;
	/**
	 * Ordered child structures; only the container type gets a non-null vector, which is what add
	 * checks to reject children.
	 */
	private Vector children;
	private Vector attributes;
	private int type;
	/**
	 * Occurrence bounds kept as text; validate parses them with Integer.parseInt, so minOccur must
	 * be numeric and maxOccur numeric or "*".
	 */
	private String minOccur;
	private String maxOccur;
	private boolean required = false;
	/**
	 * Cursor for getNextChild; reset puts it back on the first child.
	 */
	private int index = 0;
	private static PatternCompiler compiler = new Perl5Compiler();
	/**
	 * Single-line mode lets '.' also match line breaks, so multi-line text can satisfy a pattern.
	 */
	private static int COMPILE_OPTS = Perl5Compiler.SINGLELINE_MASK;
	/**
	 * Compiled regexp for PCDATA and attribute structures; null for the other kinds.
	 */
	private Pattern pattern = null;

	public XMLableStructure(String name, int type, String minOccur,
			String maxOccur) {
		initStructure(name, type, minOccur, maxOccur);
	}

	public XMLableStructure() {
		// When an any-content structure is the first child of a container, validate accepts every
		// child list of that container.
		initStructure("ANY", XMLable.ANY, "1", "1");
	}

	/**
	 * Builds a PCDATA leaf whose text must match the regexp; name, bounds and children stay null.
	 */
	public XMLableStructure(String regexpStr) throws MalformedPatternException {
		pattern = compiler.compile(regexpStr, COMPILE_OPTS);
		type = XMLable.PCDATA;
	}

	/**
	 * Builds an attribute whose value must match the regexp; required decides whether its absence
	 * fails validation.
	 */
	public XMLableStructure(String name, String regexpStr, boolean required)
			throws MalformedPatternException {
		this.name = name;
		this.required = required;
		pattern = compiler.compile(regexpStr, COMPILE_OPTS);
		type = XMLable.ATTRIBUTE;
	}

	/**
	 * Shortcut for an element holding a single PCDATA child; type must be container, since only
	 * then is a child vector created and add does not throw.
	 */
	public XMLableStructure(String name, int type, String minOccur,
			String maxOccur, String regexpStr) throws MalformedPatternException,
			XMLableException {
		initStructure(name, type, minOccur, maxOccur);
		add(new XMLableStructure(regexpStr));
	}

	private void initStructure(String name, int type, String minOccur,
			String maxOccur) {
		this.name = name;
		// Every type other than container keeps children null, which add, isSimple and
		// getNextChild rely on.
		if (type == XMLable.CONTAINER) {
			children = new Vector();
		}
		this.type = type;
		this.minOccur = minOccur;
		this.maxOccur = maxOccur;
	}

	/**
	 * True only for a container whose single child is PCDATA, for example an element holding just
	 * text.
	 */
	public boolean isSimple() {
		if (children != null && children.size() == 1) {
			if (((XMLableStructure) children.get(0)).getType() == XMLable.PCDATA) {
				return true;
			}
			return false;
		}
		return false;
	}

	public boolean isRequired() {
		return required;
	}

	public void addAttribute(XMLableStructure attr) throws XMLableException {
		if (type != XMLable.CONTAINER
				&& type != XMLable.EMPTY) {
			throw new XMLableException("XML type " + type
					+ " cannot have attributes");
		}
		if (attributes == null) {
			attributes = new Vector();
		}
		attributes.add(attr);
	}

	/**
	 * Returns null rather than an empty iterator when no attribute was added; validateAttributes
	 * reads null as no attributes allowed.
	 */
	public Iterator getAttributes() {
		if (attributes == null) {
			return null;
		}
		return attributes.iterator();
	}

	public void add(Object child) throws XMLableException {
		if (children == null) {
			throw new XMLableException(
					"This XMLable type cannot have children");
		}
		// Element children are also indexed by name; PCDATA and any-content children live only in
		// the vector.
		if (((XMLableStructure) child).getType() == XMLable.CONTAINER
				|| ((XMLableStructure) child).getType() == XMLable.EMPTY) {
			if (childrenContainerMap == null) {
				childrenContainerMap = new LinkedHashMap();
			}
			childrenContainerMap.put(((XMLableStructure) child).getName(),
					child);
		}
		children.add(child);
	}

	/**
	 * Only meaningful on containers: on other types the vector is null and this throws
	 * NullPointerException.
	 */
	public Object get(int i) {
		return children.get(i);
	}

	public int size() {
		return children.size();
	}

	public String getName() {
		return name;
	}

	/**
	 * Hands out children one at a time from the index cursor and returns null once they run out.
	 */
	public XMLableStructure getNextChild() {
		if (children == null || children.size() == 0
				|| index >= children.size()) {
			return null;
		}
		return (XMLableStructure) children.get(index++);
	}

	public int getType() {
		return type;
	}

	public String getMinOccur() {
		return minOccur;
	}

	public String getMaxOccur() {
		return maxOccur;
	}

	public void reset() {
		index = 0;
	}

	public Map getChildrenContainerMap() {
		return childrenContainerMap;
	}

	/**
	 * Recursively checks one XML node against one structure. Example: children a (min 1, max 2)
	 * then b (min 0, max *) against XML a, a, b. i=0 and i=1 match a, and the count reaches 2, the
	 * maximum. The next child is b, so the loop moves to structure b. b matches at i=2. At i=3
	 * success is forced false, and b's count of 1 is not below 0, so the structures run out with
	 * no children left, and the result is true. With a, a, a, the third a gives the
	 * maximum-occurrence message.
	 */
	public static boolean validate(XMLable xmlable, XMLableStructure xs)
			throws XMLableException {
		// Check to make sure names and types match
		if (!validateNameAndType(xmlable, xs)) {
			return false;
		}
		// If xml is PCDATA, just use root node which should be PCDATA
		// also
		if (xs.getType() == XMLable.PCDATA) {
			// PCDATA checks the whole text against the regexp; the message names the parent
			// element when there is one.
			boolean result = xs.validatePcData(xmlable.pcdata);
			if (!result) {
				XMLable parent = xmlable.getParent();
				String extraMessage = "";
				if (parent != null) {
					extraMessage = " for element '"
							+ parent.getElementName() + "'";
				}
				xmlable.setValidationMessage("PCDATA '" + xmlable.pcdata
						+ "' is not valid" + extraMessage);
			}
			return result;
		}
		// An empty element has no content left to check once name, type and attributes matched.
		if (xs.getType() == XMLable.EMPTY) {
			return true;
		}
		// Set of children of xml element
		XMLable[] children = xmlable.getChildren();
		// Number of children
		int numChildren = children.length;
		int currentElementCount = 0;
		// Iterator over the child structures of the root structure
		Iterator structures = xs.getChildrenStructures();
		XMLableStructure currentStructure = nextChild(structures);
		// A structure allowing any content accepts everything
		if (currentStructure != null && currentStructure.getType() == XMLable.ANY) {
			return true;
		}
		// Loop while there are still structures and there are still children
		int i = 0;
		// i may equal numChildren: that extra pass, with success forced false, makes each
		// remaining structure check its minOccur after the XML children run out.
		while (currentStructure != null && i <= numChildren) {
			boolean success;
			if (i >= numChildren) {
				success = false;
			} else {
				// Rewinds the structure's getNextChild cursor before it is reused for another XML
				// child.
				currentStructure.reset();
				success = validate(children[i], currentStructure);
			}
			// PCDATA structures keep -1 bounds and must match exactly once.
			int minOccur = -1;
			int maxOccur = -1;
			if (currentStructure.getType() == XMLable.CONTAINER
					|| currentStructure.getType() == XMLable.EMPTY) {
				minOccur = Integer.parseInt(currentStructure.getMinOccur());
				String maxOccurStr = currentStructure.getMaxOccur();
				maxOccur = (maxOccurStr.equals("*")) ? -1 : Integer
						.parseInt(maxOccurStr);
			}
			// A failed match does not consume the child: the same child is retried against the
			// next structure, which is how optional or satisfied structures are skipped.
			if (!success) {
				// A PCDATA structure must match; otherwise fail if the
				// minimum occur hasn't been met.
				if (currentStructure.getType() == XMLable.PCDATA) {
					// The failing child's own message is passed up before the parent's message is
					// set.
					if (i < numChildren) {
						xmlable.setValidationMessage(children[i]
								.getValidationMessage());
					}
					xmlable.setValidationMessage("Missing PCDATA for element '"
							+ xmlable.getElementName() + "'");
					return false;
				} else if (currentElementCount < minOccur) {
					if (i < numChildren) {
						xmlable.setValidationMessage(children[i]
								.getValidationMessage());
					}
					xmlable
							.setValidationMessage("Minimum occurance of "
									+ minOccur + " for element '"
									+ currentStructure.getName()
									+ "' not reached");
					return false;
				}
				// Otherwise, reset occur count and move to next
				// structure. Don't increment i.
				currentElementCount = 0;
				currentStructure = nextChild(structures);
			} else {
				// Increment occur count and child count; move to next
				// child.
				currentElementCount++;
				i++;
				// If the currentstructure is pcdata,
				// we need to move onto the next one.
				if (currentStructure.getType() == XMLable.PCDATA) {
					currentElementCount = 0;
					currentStructure = nextChild(structures);
				} else if (maxOccur != -1 && currentElementCount == maxOccur) {
					// If we've met the maximum occur, move to the next
					// structure.
					// If the next xml element matches the same
					// structure, fail.
					if (i < numChildren
							&& XMLable.isElement(children[i])
							&& children[i].getElementName().equals(
									currentStructure.getName())) {
						xmlable
								.setValidationMessage("Maximum occurance of "
										+ maxOccur + " for element '"
										+ currentStructure.getName()
										+ "' violated");
						return false;
					}
					// Otherwise, move to the next structure
					currentElementCount = 0;
					currentStructure = nextChild(structures);
				}
			}

		}
		// If we still have children left, fail
		if (i < numChildren) {
			if (children[i].getXMLableType() == XMLable.PCDATA
					&& numChildren == 1 && children[i].pcdata.equals("")) {
				return true;
			}
			xmlable.setValidationMessage(children[i].getValidationMessage());
			if (XMLable.isElement(children[i])) {
				xmlable.setValidationMessage("Extra element found: "
						+ children[i].getElementName());
				return false;
			} else if (children[i].getXMLableType() == XMLable.PCDATA) {
				xmlable.setValidationMessage("Extra PCDATA found: "
						+ children[i].pcdata);
				return false;
			}
			xmlable.setValidationMessage("'" + xmlable.getElementName()
					+ "' has too many children");
			return false;
		}
		return true;
	}

	public static boolean validateNameAndType(XMLable xmlable, XMLableStructure xs)
			throws XMLableException {
		// Check to make sure their types are the same
		int xmlType = xmlable.getXMLableType();
		int xsType = xs.getType();
		if (xmlType != xsType) {
			if (xmlType == XMLable.PCDATA) {
				xmlable.setValidationMessage("Expected element '"
						+ xs.getName() + "', but got PCDATA '" + xmlable.pcdata
						+ "' instead");
			} else if (xsType == XMLable.PCDATA) {
				xmlable.setValidationMessage("Expected PCDATA, but got element '"
						+ xmlable.getElementName() + "' instead");
			} else if (xsType == XMLable.EMPTY) {
				xmlable.setValidationMessage("Expected empty element '"
						+ xs.getName() + "', but got container element '"
						+ xmlable.getElementName() + "' instead");
			} else {
				xmlable.setValidationMessage("Expected container element '"
						+ xs.getName() + "', but got empty element '"
						+ xmlable.getElementName() + "' instead");
			}
			return false;
		}
		// If both types are elements, make sure their names match
		if (xsType == XMLable.CONTAINER
				|| xsType == XMLable.EMPTY) {
			if (!xs.getName().equals(xmlable.getElementName())) {
				xmlable.setValidationMessage("Expected element of name '"
						+ xs.getName() + "', but got '"
						+ xmlable.getElementName() + "' instead");
				return false;
			}
			// XML and schema are elements with the same names. Now
			// check attributes.
			if (!validateAttributes(xmlable, xs)) {
				return false;
			}
		}
		return true;
	}

	public static boolean validateAttributes(XMLable xml, XMLableStructure xs)
			throws XMLableException {

		// Copied so that matched names can be removed without touching the element's own map; any
		// entry left at the end is an extra attribute.
		Map xmlAtts = null;
		if (xml.getAttributes() != null) {
			xmlAtts = new LinkedHashMap(xml.getAttributes());
		}
		Iterator xsAtts = xs.getAttributes();

		if (xmlAtts != null && xsAtts == null) {
			xml.setValidationMessage("Element '" + xml.getElementName()
					+ "' should not have attributes");
			return false;
		} else if (xmlAtts == null && xsAtts != null) {
			// For this to be invalid, at least one attribute must
			// be required. If not, valid
			boolean attrsRequired = false;
			while (xsAtts.hasNext()) {
				XMLableStructure xsAtt = (XMLableStructure) xsAtts.next();
				attrsRequired |= xsAtt.isRequired();
				if (attrsRequired) {
					xml.setValidationMessage("Element '" + xml.getElementName()
							+ "' requires attributes");
					return false;
				}
			}
			return true;
		}
		if (xmlAtts == null && xsAtts == null) {
			return true;
		}
		// Check to make sure both have common attributes and
		// the
		// XML ATTRIBUTE matches its value with the structure
		xsAtts = xs.getAttributes();
		while (xsAtts.hasNext()) {
			XMLableStructure xsAtt = (XMLableStructure) xsAtts.next();
			String xsAttName = xsAtt.getName();
			String xmlAttValue = (String) xmlAtts.get(xsAttName);
			if (xmlAttValue == null && xsAtt.isRequired()) {
				xml.setValidationMessage("Element '" + xml.getElementName()
						+ "' requires attribute '" + xsAttName + "'");
				return false;
			} else if (xmlAttValue == null && !xsAtt.isRequired()) {
				continue;
			}
			xmlAtts.remove(xsAttName);
			if (!xsAtt.validateAttribute(xmlAttValue)) {
				xml
						.setValidationMessage("Element '" + xml.getElementName()
								+ "', attribute '" + xsAttName + "="
								+ "\"" + xmlAttValue
								+ "\"" + "' "
								+ "is not valid");
				return false;
			}
		}
		// Every declared attribute has been removed, so what remains was not declared.
		if (xmlAtts.size() > 0) {
			xml.setValidationMessage("Element '" + xml.getElementName()
					+ "' has extra attributes");
			return false;
		}
		return true;
	}

	public boolean validatePcData(String pcdata) throws XMLableException {
		if (type != XMLable.PCDATA || pattern == null) {
			throw new XMLableException("This XMLableStructure is not PCDATA");
		}
		// matches needs the whole string to fit the pattern, not just a substring.
		PatternMatcher matcher = new Perl5Matcher();
		return matcher.matches(pcdata, pattern);
	}

	public boolean validateAttribute(String value) throws XMLableException {
		if (type != XMLable.ATTRIBUTE || pattern == null) {
			throw new XMLableException("This XMLableStructure is not an ATTRIBUTE");
		}
		PatternMatcher matcher = new Perl5Matcher();
		return matcher.matches(value, pattern);
	}

	/**
	 * Only regexp-built structures have a pattern; on the others this throws NullPointerException.
	 */
	public String getPattern() {
		return pattern.getPattern();
	}

	public Iterator getChildrenStructures() {
		return children.iterator();
	}

	/**
	 * Returns null at the end instead of throwing; validate uses this as the sign that no
	 * structures remain.
	 */
	public static XMLableStructure nextChild(Iterator it) {
		if (it.hasNext()) {
			return (XMLableStructure) it.next();
		}
		return null;
	}

}
