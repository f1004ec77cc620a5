/*
 * Holds a small XML tree, reads one from a byte stream, writes it back out, and maps it to and
 * from database rows. Each node is a container with ordered children, a text node, or an empty
 * element. A container keeps its element children twice: in an ordered Vector and in a name-keyed
 * map of Vectors, and addChild and removeChild keep the two in step. Parsing pulls bytes into a
 * buffer, cuts the next token off its front with Apache ORO Perl5 patterns, and recurses until the
 * parent's end tag. persist walks the tree issuing one INSERT per nested element, and unPersist
 * builds SELECTs from an XMLableStructure, emits XML text and reparses it.
 */
package SolnoRix.XMLable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * A class to represent XML.
 * Usage:
 * If you have XML in a String:
 *		XMLable xmlable=new XMLable(xmlString);
 * If you have an HTTP request in an InputStream,a and you have already read the HTTP headers:
 *		XMLable xmlables= new XMLable(myInputStream);
 *		XMLable xmlable=xmlables.readXMLChild(myParentTagname); // To read one child
 *	or
 *		XMLable xmlables= new XMLable(myInputStream);
 *		XMLable[] xmlable=xmlables.readXMLChildren(myParentTagname);//to read all children
 *
 *	These two are typically used on an incoming HTTP request.
 *
 * XMLable is a very thin DOM. It is very dumb and doesn't attempt to read XSD.
 * We don't read DTDs.
 * The CONTAINER, PCDATA, EMPTY distinction should go away. 
 */
public class XMLable 
{
	/**
	 * Node kinds stored in type; foundToken reuses CONTAINER, EMPTY and PCDATA to classify the
	 * next token in the read buffer.
	 */
	public static final int CONTAINER=0; 
	public static final int PCDATA=1; 
	public static final int EMPTY=2; 
	public static final int ATTRIBUTE=3; 
	public static final int ANY=47; 

	/**
	 * Chunk size for each read in readXMLToken; a token longer than this is assembled over several
	 * reads because bout keeps accumulating.
	 */
	static final int INPUT_BUFFER_SIZE=1024;

	private static PatternCompiler compiler= new Perl5Compiler(); 
	/**
	 * SINGLELINE_MASK lets '.' match newlines, so a prologue or an attribute value may span lines.
	 */
	private static int COMPILE_OPTS=Perl5Compiler.SINGLELINE_MASK;
	private static String PROLOGUE="\\s*<\\?\\s*[^\\s\\?]+\\s*.*?\\s*\\?>\\s*";  // Starts and ends with whitespace
	/**
	 * Without attributes the name lands in group 1; with attributes the name is in group 2 and the
	 * attribute text in group 3. The attribute text must be at least three characters and must not
	 * end in '/', which leaves self-closing tags to EMPTY_ELEMENT. Example: <item id="3"> gives
	 * group 2 "item" and group 3 id="3".
	 */
	private static String START_ELEMENT="\\s*<([^\\s/>]+)>\\s*|\\s*<([^\\s/>]+)\\s+(\\S[^>]+?[^/])>\\s*";	//Starts and ends with whitespace in $1
	private static String END_ELEMENT="\\s*</([^\\s>]+)>\\s*";	//Starts and ends with whitespace in $1
	private static String EMPTY_ELEMENT="\\s*<([^\\s/>]+)/>\\s*|\\s*<([^\\s/>]+)\\s+(\\S[^>]+?)/>\\s*";	//Starts and ends with whitespace in $1
	/**
	 * The trailing '<' must be present, so text at the very end of the buffer is not yet a token;
	 * group 1 excludes the '<', which stays for the next read.
	 */
	private static String PCDATA_PATTERN="(\\s*[^<]+\\s*)<";	//Starts and ends with whitespace in $1
	/**
	 * Only double-quoted values match, and the lazy .*? stops the value at its first closing
	 * quote.
	 */
	private static String ATTR_PATTERN="(\\S+?)=\"(.*?)\"";	//In $1 and $2
	/**
	 * readAttributes uses this to demand whitespace before each further attribute.
	 */
	private static String LEADING_WS_PATTERN="\\s+.*"; 

	/**
	 * Compiled once in the static block and shared by all instances; each method makes its own
	 * Perl5Matcher because a matcher holds the state of its last match.
	 */
	protected static Pattern prologuePattern;
	protected static Pattern startPattern;
	protected static Pattern endPattern;
	protected static Pattern emptyPattern;
	protected static Pattern pcdataPattern; 
	protected static Pattern attributePattern; 
	protected static Pattern leadingWsPattern; 
	/**
	 * Static, so setNewLineChar and setIndentChar change the output of every instance.
	 */
	protected static String newLineChar="\n"; /* unix/mac = \n, win32 = \r\n */
	protected static String indentChar="  "; 
 
	/**
	 * When true on an element named "request" (any case), doXml writes <retry>true</retry> just
	 * before its end tag.
	 */
	public boolean reTry=false;

	private String message=null;//A way to attach validation errors to an XMLable
	protected String pcdata=null;
	protected String element=null;
	private XMLable parent=null;
	/**
	 * Only containers get a Vector; text and empty nodes keep null here, so addChild and getChild
	 * need a container.
	 */
	protected Vector children=null;
	/**
	 * Element name to the Vector of element children with that name, created on the first element
	 * child; text children are never entered.
	 */
	protected Map childrenMap=null;
	protected int type=-1;
	/**
	 * A private copy of the caller's map, or null when the element has no attributes.
	 */
	private Map attributes=null;
	private InputStream input=null;
    /**
     * Bytes already read from input but not yet consumed as tokens; readXMLToken cuts each token
     * off its front.
     */
    private ByteArrayOutputStream bout=null;

	static {
		try {
			prologuePattern=compiler.compile(PROLOGUE,COMPILE_OPTS);
			startPattern=compiler.compile(START_ELEMENT,COMPILE_OPTS);
			endPattern=compiler.compile(END_ELEMENT,COMPILE_OPTS);
			emptyPattern=compiler.compile(EMPTY_ELEMENT,COMPILE_OPTS);
			pcdataPattern=compiler.compile(PCDATA_PATTERN,COMPILE_OPTS);
			attributePattern=compiler.compile(ATTR_PATTERN,COMPILE_OPTS);
			leadingWsPattern=compiler.compile(LEADING_WS_PATTERN,COMPILE_OPTS);
		} catch (MalformedPatternException mpe) {
			// On failure the pattern fields stay null and only a message is printed.
			System.err.println("Could not compile static expression: "+mpe.getMessage());
		}
	}
	
	/** Trivial constructor for use in subclasses */
	public XMLable() {}
	
	/** Create an XML element */
	public XMLable(String xmlStr,Map attributes,int type) {
		initXMLable(xmlStr,attributes,type); 
	}
	/** Create an XML element or PCDATA without attributes */
	public XMLable(String xmlStr,int type) {
		initXMLable(xmlStr,null,type); 
	} 
	/** Read XML from an InputStream */
	public XMLable(InputStream in) {
		initXMLableInputStream(in);
	} 
	/** Copy the tree of another XMLable */
	public XMLable(XMLable xmlable) {
		initXMLableFromXMLable(xmlable);
	} 

	public XMLable(String str) throws Exception { 
		// The string becomes bytes in the platform default charset, which matches the charset
		// readXMLToken uses to read it back. The first token that is not a prologue must be a
		// start tag; its element is copied into this object and its children are read up to the
		// matching end tag. Any text after that end tag is left unread.
		initXMLableInputStream(new ByteArrayInputStream(str.getBytes()));
		String rootTag=readSkippingPrologueXMLToken(); 
		PatternMatcher matcher = new Perl5Matcher();
		if(!matcher.matches(rootTag,startPattern)) {
			throw new XMLableException("Bad root element!");
		} 
		
		initXMLableFromXMLable(readXMLElement(matcher,CONTAINER));
		String root=getElementName();
		addChildren(readXMLChildren(root));
	}
	
	/**
	 * Deep copy: text keeps its string, an element gets fresh attribute and child collections, and
	 * each child is copied recursively and reparented to the copy. The copy itself keeps parent
	 * null.
	 */
	protected void initXMLableFromXMLable(XMLable fromXmlable) {
		if(fromXmlable.type==PCDATA) {
			initXMLable(fromXmlable.pcdata,null,PCDATA);
		} else {
			initXMLable(fromXmlable.getElementName(),fromXmlable.getAttributes(),fromXmlable.type);
			if(type==CONTAINER) {
				for(Iterator childrenIt=fromXmlable.children.iterator();childrenIt.hasNext();) {
					XMLable child=new XMLable((XMLable)childrenIt.next());
					addChild(child);
				}
			}
		}
	} 
	protected void initXMLableInputStream(InputStream in) {
		// Nothing is read here; readXMLToken pulls bytes on demand.
		input=in;
        bout=new ByteArrayOutputStream();
	}
	protected void initXMLable(String xmlStr,Map attributes,int type) {
		switch(type) {
		case CONTAINER:
			initContainer(xmlStr,attributes);
			break;
		case PCDATA:
			initPcData(xmlStr);
			break;
		case EMPTY:
			initEmpty(xmlStr,attributes);
			break;
		// The type stays -1 and the node has no element name or children.
		default:
			System.err.println("Invalid XMLable type!");
			break;
		} 
	}
	protected void initAttributes(Map attributes) {
		if(attributes!=null) {
			this.attributes=new HashMap();
			this.attributes.putAll(attributes);
		} 
	}
	protected void initContainer(String name,Map attributes) {
		type=CONTAINER;
		element=name;
		initAttributes(attributes);
		children=new Vector();
	}
	protected void initPcData(String pcdata) {
		type=PCDATA;
		this.pcdata=pcdata;
	}
	protected void initEmpty(String name,Map attributes) {
		type=EMPTY;
		element=name;
		initAttributes(attributes);
	}
	/**
	 * A whole-string match, so whitespace around the tag is accepted.
	 */
	protected boolean isStartTag(String tag)
	{
		PatternMatcher matcher=new Perl5Matcher();
		if(matcher.matches(tag,startPattern)) {
			return true;
		}
		return false; 
	}
	public int getXMLableType() {
		return type;
	}
	public static String getTagName(String tag) {
		PatternMatcher matcher=new Perl5Matcher(); 
		// The patterns are tried in order; start and empty tags put the name in group 1 or 2, and
		// end tags only in group 1. Example: "<a/>" fails both start forms and the end form, then
		// the empty form yields "a".
		if(matcher.matches(tag,startPattern) || matcher.matches(tag,endPattern) || matcher.matches(tag,emptyPattern)) {
			MatchResult result=matcher.getMatch();
			String name=result.group(1);
			if(name==null) name=result.group(2); 
			return name;
		}
		return null;
	}
	public static String getIndentChar()
	{
		return indentChar;
	}
	public static String getNewLineChar()
	{
		return newLineChar;
	}
	public static void setIndentChar(String indentChar)
	{
		XMLable.indentChar=indentChar;
	}
	public static void setNewLineChar(String newLineChar)
	{
		XMLable.newLineChar=newLineChar; 
	}
	public void doXml(OutputStream out) throws IOException
	{
		doXml(out,0);
	}
	public void doXml(OutputStream out,int level) throws IOException
	{
		
		// Any node with no parent counts as a root, so writing a detached subtree also emits the
		// prologue.
		if(parent==null) {
			String prologue="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+getNewLineChar();
			out.write(prologue.getBytes(StandardCharsets.UTF_8));
		}

		StringBuffer indentBuffer=new StringBuffer();
		for(int i=0;i<level;i++) {
			indentBuffer.append(getIndentChar()); 
		}
		String indent=indentBuffer.toString();
		switch(type) {
			case CONTAINER:
			String newline="";
			String endTagIndent=indent;
			// A container whose only child is text prints as <name>text</name> on one line.
			// Otherwise, including when it has no children, it breaks the line after the start tag
			// and indents the end tag.
			if(children.size()==1 && getChild(0).getXMLableType()==XMLable.PCDATA) {
				newline=""; 
				endTagIndent="";
			} else {
				newline=getNewLineChar();
			}
			String startTag=indent+"<"+element+getAttributesString()+">"+newline;
			out.write(startTag.getBytes(StandardCharsets.UTF_8));
			
			for(int i=0;i<children.size();i++) {
				((XMLable)children.get(i)).doXml(out,level+1);
			}

            // Adds the retry tag to the root request element
            String retryTag="";
            if(element!=null && element.equalsIgnoreCase("request") && reTry)
                retryTag="<retry>true</retry>";

            String endTag=endTagIndent+retryTag+"</"+element+">"+getNewLineChar();
			out.write(endTag.getBytes(StandardCharsets.UTF_8));

			break;
			case PCDATA:
			// Text is written as stored, with no indent or newline; the parent's layout supplies
			// them.
			out.write(pcdata.getBytes(StandardCharsets.UTF_8));
			break;
			case EMPTY:
			String tagstr=indent+"<"+element+getAttributesString()+"/>"+getNewLineChar();
			out.write(tagstr.getBytes(StandardCharsets.UTF_8));
			break;
		}
	}
	protected void setParent(XMLable parent) {
		this.parent=parent;
	}
	/**
	 * Children are appended to their name list in the order they are added, which can differ from
	 * their positions in children when addChild is given an index.
	 */
	private void addToChildrenMap(XMLable child) {
		if(child.type==XMLable.CONTAINER || child.type==XMLable.EMPTY) {
			if(childrenMap==null) {
				childrenMap=new HashMap();
			}
			if(childrenMap.get(child.element)==null) {
				childrenMap.put(child.element,new Vector());
			}
			Vector foundVector=(Vector)childrenMap.get(child.element);
			foundVector.add(child);
		}
	}
	/**
	 * An emptied name list is dropped so getByTagName returns null rather than an empty Vector.
	 * XMLable does not override equals, so matching is by identity.
	 */
	private boolean removeFromChildrenMap(XMLable child) {
		if(child.type==XMLable.CONTAINER || child.type==XMLable.EMPTY) {
			if(childrenMap==null) {
				return false;
			}
			if(childrenMap.get(child.element)==null) {
				return false;
			}
			Vector foundVector=(Vector)childrenMap.get(child.element);
			boolean success=foundVector.remove(child);
			if(foundVector.size()==0) {
				childrenMap.remove(child.element);
			}
			return success;
		} else {
			return false;
		}
	}
	/**
	 * position follows Vector.add: 0 to size inclusive, otherwise ArrayIndexOutOfBoundsException.
	 */
	public void addChild(int position,XMLable child) {
		child.setParent(this);
		children.add(position,child);
		addToChildrenMap(child);
	}
	public void addChild(XMLable child) {
		addChild(children.size(),child);
	}
	public boolean removeChild(XMLable child) {
		child.setParent(null);
		removeFromChildrenMap(child);
		return children.remove(child);
	}
	public XMLable removeChild(int index) {
		XMLable child=(XMLable)children.get(index);
		removeFromChildrenMap(child);
		child.setParent(null);
		return (XMLable)children.remove(index);
	}
	/**
	 * Inserting at position+i keeps array order; position 2 with three children fills indices 2, 3
	 * and 4.
	 */
	public void addChildren(int position,XMLable[] childrenArg) {
		for(int i=0;i<childrenArg.length;i++) {
			addChild(position+i,childrenArg[i]);
		}
	}
	public void addChildren(XMLable[] childrenArg) {
		addChildren(children.size(),childrenArg);
	}
	public XMLable getChild(int index) {
		return (XMLable)children.get(index);
	}
	/**
	 * A new array each call; empty for non-containers.
	 */
	public XMLable[] getChildren() {
		if(children==null) {
			return new XMLable[0];
		}
		XMLable[] childrenArray=new XMLable[children.size()];
		childrenArray=(XMLable[])children.toArray(childrenArray);
		return childrenArray;
	}
	public XMLable getParent() {
		return parent;
	}
	public static XMLable makeSimpleElement(String elementName,String pcdataChars) {
		XMLable pcdata=new XMLable(pcdataChars,XMLable.PCDATA);
		XMLable element=new XMLable(elementName,XMLable.CONTAINER);
		element.addChild(pcdata);
		return element;
	}
	/**
	 * Expects the first child to be text; if it is an element, its pcdata is null and null is
	 * returned.
	 */
	public String getSimpleElementData() {
		return getChild(0).pcdata; 
	}
	public void setSimpleElementData(String value) {
		getChild(0).pcdata=value;
	}
	public String getElementName() {
		return element; 
	}
	/**
	 * Returns the next token: a whole tag or prologue with its surrounding whitespace, or text
	 * without the '<' that ends it. The buffer is tried first, and only if it holds no complete
	 * token are chunks read until one appears. A stream already at end on the first read raises
	 * "Malformed XML"; running out later without a token yields "". Both the string view of bout
	 * and the byte count of the token use the platform default charset, so exactly the token's
	 * bytes are dropped from the front. Any failure is rethrown as an XMLableException carrying
	 * only the message.
	 */
	protected String readXMLToken() throws XMLableException {
		String token;
		try {
			String boutStr=bout.toString(); 
			PatternMatcher matcher=new Perl5Matcher();
			int tokenType=-1;

			if((tokenType=foundToken(boutStr,matcher))==-1) {
				int bytesRead=0;
				int bufsize=INPUT_BUFFER_SIZE;
				byte[] buf=new byte[bufsize];
				bytesRead=input.read(buf,0,bufsize);
				if(bytesRead==-1) {
					throw new Exception("Malformed XML");
				}
				while(bytesRead!=-1) {
					bout.write(buf,0,bytesRead);
					boutStr=bout.toString();
					if((tokenType=foundToken(boutStr,matcher))==-1) {
						bytesRead=input.read(buf,0,bufsize);
					} else {
						break;
					}
				} 
			}
			MatchResult result=matcher.getMatch();
			
			token=null;
			if(tokenType!=-1) {
				// For tags and the prologue (type 1000) the whole match is the token; for text
				// only group 1 is, so the '<' stays buffered.
				if(tokenType!=PCDATA) {
					token=result.toString();
				} else {
					token=result.group(1);
				} 

				byte[] tokenBytes=token.getBytes();
				int tokenSize=tokenBytes.length;
				byte[] boutBytes=bout.toByteArray();
				int boutSize=boutBytes.length;
				bout.reset();
				bout.write(boutBytes,tokenSize,boutSize-tokenSize);
			}
		} catch(Exception e) {
			throw new XMLableException(e.getMessage()); 
		} 
		return token==null?"":token; 
	} 
	/**
	 * Order matters: the PCDATA pattern also matches bare whitespace before '<', so tags and the
	 * prologue are tried first and absorb that whitespace. Example: for "  <a>" startPattern takes
	 * all five characters; tried first, PCDATA would take "  ".
	 */
	private int foundToken(String data,PatternMatcher matcher) {
		int tokenType=-1; 

		if(matcher.matchesPrefix(data,startPattern) || matcher.matchesPrefix(data,endPattern)) { 
			tokenType=CONTAINER; 
		} else if(matcher.matchesPrefix(data,emptyPattern)) { 
			tokenType=EMPTY; 
		} else if(matcher.matchesPrefix(data,prologuePattern)) { 
			tokenType=1000; 
		} else if(matcher.matchesPrefix(data,pcdataPattern)) { 
			tokenType=PCDATA; 
		} 
		return tokenType;
	}
	public String readSkippingPrologueXMLToken() throws XMLableException {
		String xmlToken=readXMLToken();
		PatternMatcher matcher=new Perl5Matcher();
		// Skips any number of prologue tokens.
		while(xmlToken!=null && matcher.matches(xmlToken,prologuePattern)) {
			xmlToken=readXMLToken();
		} 
		return xmlToken;
	}	
	/**
	 * Returns null on the parent's end tag, which ends readXMLChildren. Otherwise it returns a
	 * container with all its children read, an empty element, or a text node holding the trimmed
	 * token.
	 */
	public XMLable readXMLChild(String parentName) throws XMLableException {
		String xmlToken=readXMLToken();
		xmlToken=xmlToken.trim();
		if(xmlToken.equals("</"+parentName+">")) {
			return null;
		}
		if(xmlToken==null)  {
			return null;
		} 

		PatternMatcher matcher=new Perl5Matcher();
		if(matcher.matches(xmlToken,startPattern)) {
			return readXMLChildCONTAINER(matcher);
		}
		if(matcher.matches(xmlToken,emptyPattern)) {
			return readXMLChildEMPTY(matcher);
		}
		return new XMLable(xmlToken,XMLable.PCDATA);
	}	
	/**
	 * With no children, one empty text child is added, so <a></a> reads back as a simple element
	 * whose getSimpleElementData is "".
	 */
	public XMLable[] readXMLChildren(String parentName) throws XMLableException {
		Vector xmlableVector=new Vector();
		XMLable xmlable=readXMLChild(parentName);
		while(xmlable !=null) {
			xmlableVector.add(xmlable);
			xmlable=readXMLChild(parentName);
		}
		if(xmlableVector.size()==0) {
			xmlableVector.add(new XMLable("",XMLable.PCDATA));
		}
		XMLable[] xmlables=new XMLable[xmlableVector.size()];
		xmlables=(XMLable[])xmlableVector.toArray(xmlables);
		return xmlables;
	}
	private XMLable readXMLChildCONTAINER(PatternMatcher matcher) throws XMLableException {
		// readXMLChildren consumes everything up to and including this element's end tag.
		XMLable element=readXMLElement(matcher,XMLable.CONTAINER);
		element.addChildren(readXMLChildren(element.getElementName()));
		return element;
	}
	private XMLable readXMLChildEMPTY(PatternMatcher matcher) throws XMLableException {
		return readXMLElement(matcher,XMLable.EMPTY);
	}	
	/**
	 * Works on the matcher's last match from a start or empty pattern. groups() counts group 0, so
	 * with three capture groups it is 4, and group(3) is the attribute text. Example: <a> leaves
	 * group 3 null, giving no attributes.
	 */
	protected XMLable readXMLElement(PatternMatcher matcher,int type) throws XMLableException {
		MatchResult match=matcher.getMatch();
		String name=match.group(1);
		if(name==null) name=match.group(2);
		XMLable element=null;
		if(match.groups()>=3) {
			String attributeData=match.group(match.groups()-1);
			if(attributeData==null || attributeData.matches("^\\s*$")) { 
				element=new XMLable(name,type);
			} else {
				Map attributes=readAttributes(attributeData);
				element=new XMLable(name,attributes,type);
			}
		} else {
			element=new XMLable(name,type); 
		}
		return element;
	} 
	/**
	 * Reads name="value" pairs from the front, requiring whitespace before each further pair.
	 * Example: a="1" b="2" gives {a=1, b=2}; a="1"b="2" stops after the first pair and throws on
	 * the leftover. A repeated name also throws, and no pairs give null.
	 */
	protected static Map readAttributes(String data) throws XMLableException {
		PatternMatcher matcher = new Perl5Matcher();
		Map attributes=new HashMap();

		data=data.trim();

		while(matcher.matchesPrefix(data,attributePattern)) {
			MatchResult match=matcher.getMatch();
			String attName=match.group(1);
			if(attributes.containsKey(attName)) {
				throw new XMLableException("Duplicate attribute '"+attName+"' found");
			} else {
				attributes.put(match.group(1),match.group(2));
			}
			data=data.substring(match.group(0).length(),data.length());
			if(!matcher.matches(data,leadingWsPattern)) {
				break;
			}
			data=data.trim();
		} 
		if(!data.trim().equals("")) { 
			throw new XMLableException("Extra characters(s) found in attributes!");
		}
		if(attributes.size()==0) attributes=null;
		return attributes;
	}
	public Map getAttributes() {
		return attributes;
	}
	/**
	 * Attributes come out in HashMap order, which can differ from the input order.
	 */
	private String getAttributesString() {
		StringBuffer attrsStr=new StringBuffer(""); 
		if(attributes!=null) {
			for(Iterator i=attributes.keySet().iterator();i.hasNext();) {
				String attrName=(String)i.next();
				String attrValue=(String)attributes.get(attrName);
				attrsStr.append(" "+attrName+"="+"\""+attrValue+"\"");
			}
		}
		return attrsStr.toString();
	}
	public String getAttribute(String attrName) {
		return attributes==null?null:(String)attributes.get(attrName); 
	} 
	/**
	 * Element 0 of refVector is a Map from column to value; it is read and changed by every
	 * recursive call, so descendants inherit column values from their ancestors.
	 */
	public boolean persist(Connection con,Vector refVector) throws SQLException {
		return persist(con,refVector,false);
	}
	/**
	 * Inserts this element as one row, then each nested element recursively. A child named "item"
	 * or "extension" gets a running number in "<name>_id" while it and its descendants are stored,
	 * and that key is removed afterward. Example: two item children are stored with item_id "1"
	 * and then "2". The counter is shared by both names. Returns false as soon as any insert
	 * affects no rows.
	 */
	public boolean persist(Connection con,Vector refVector,boolean uniquifyTableNames) throws SQLException {
		String tableName=getTableName(uniquifyTableNames);

		XMLable[] nonTrivialChildren=executeInsert(con,tableName,refVector,getChildren());
		if(nonTrivialChildren==null) return false;
		int count=0;
		for(int i=0;i<nonTrivialChildren.length;i++) {
			String childTableName=nonTrivialChildren[i].getElementName();
			if(childTableName.equals("item") || childTableName.equals("extension")) {
				((Map)refVector.get(0)).put(childTableName+"_id",Integer.toString(++count));
			}
			if(!nonTrivialChildren[i].persist(con,refVector,uniquifyTableNames)) {
				return false;
			}
			((Map)refVector.get(0)).remove(childTableName+"_id");
		}
		return true;
	}
	/**
	 * With uniquifying, ancestor names are prefixed: line under order under request gives
	 * "request_order_line".
	 */
	private String getTableName(boolean uniquifyTableName) {
		StringBuffer sb=new StringBuffer();
		sb.append(getElementName());
		if(uniquifyTableName) {
			XMLable parent;
			XMLable currentXMLable=this;
			while((parent=currentXMLable.getParent())!=null) {
				sb.insert(0,parent.getElementName()+"_");
				currentXMLable=currentXMLable.getParent();
			}
		} 
		return sb.toString();
	}
	/**
	 * Accepts letters, digits, '_' and any extra name characters the driver reports; null, empty
	 * or other input raises SQLException. Returning the name lets callers check it inline.
	 */
	private static String checkIdentifier(Connection con,String name) throws SQLException {
		if(name==null || name.length()==0) {
			throw new SQLException("Invalid identifier: "+name);
		}
		String extra=con.getMetaData().getExtraNameCharacters();
		for(int i=0;i<name.length();i++) {
			char c=name.charAt(i);
			if(!Character.isLetterOrDigit(c) && c!='_' && (extra==null || extra.indexOf(c)<0)) {
				throw new SQLException("Invalid identifier: "+name);
			}
		}
		return name;
	}
	/**
	 * Columns are the reference columns plus each simple child. A simple child with the same name
	 * as a reference column overrides it, and for repeated names the last one wins. Only
	 * identifiers go into the SQL text; values are bound as parameters. At least one column is
	 * needed, because the first one is read without a hasNext check.
	 */
	private XMLable[] executeInsert(Connection con,String table,Vector refVector,XMLable[] children) throws SQLException {
		Map refMap=(Map)refVector.get(0);
		StringBuffer query=new StringBuffer("INSERT INTO "+checkIdentifier(con,table)+"\n");

		// Make a map with the columns
		Map insertedMap=new HashMap();
		// Make a vector with the non-trivial XMLables 
		Vector nonTrivialChildrenVector=new Vector();

		// Copy in references	
		for(Iterator i=refMap.keySet().iterator();i.hasNext();) {
			String column=(String)i.next();
			String value=(String)refMap.get(column);
			insertedMap.put(column,value);
		}

		// Copy in direct children
		for(int i=0;i<children.length;i++) {
			// A child is simple when it has no children (stored as "") or its first child is text;
			// anything else is persisted later as its own row.
			if(children[i].getChildren().length==0 || children[i].getChild(0).getXMLableType()==XMLable.PCDATA) {
				String column=children[i].getElementName();
				String value=children[i].getChildren().length==0?"":children[i].getSimpleElementData();
				insertedMap.put(column,value);
			} else nonTrivialChildrenVector.add(children[i]);
		}

		// insertedMap is filled out. Build the column list 
		// (couldn't do this in the above code because we didn't yet know all the columns
		Iterator cIt=insertedMap.keySet().iterator();
		query.append("\t\t("+checkIdentifier(con,(String)cIt.next()));
		while(cIt.hasNext()) {
			String column=(String)cIt.next();
			query.append(","+checkIdentifier(con,column));
		}
		query.append(")\n");
		query.append("\tVALUES\n\t(?");
		// The column list iterates keySet and the binding loop iterates values of the same
		// unchanged HashMap; both follow the same order, so each '?' lines up with its column.
		for(int i=1;i<insertedMap.values().size();i++) {
			query.append(",?");
		}
		query.append(")");

		PreparedStatement ps=con.prepareStatement(query.toString());
		int result;
		try {
			Iterator vIt=insertedMap.values().iterator();
			int i=0;
			for(;vIt.hasNext();i++) {
				String nextValue=(String)vIt.next();
				ps.setObject(i+1,nextValue);
			}
			result=ps.executeUpdate(); 
		} finally {
			ps.close();
		}
		if(result==0) return null;

		// Update references
		if(refVector.size()>0) {
			Map topMap=(Map)refVector.get(0);
			for(Iterator i2=topMap.keySet().iterator();i2.hasNext();) {
				String column=(String)i2.next();
				topMap.put(column,insertedMap.get(column));
			}
		}

		XMLable[] nonTrivialChildrenArray=new XMLable[nonTrivialChildrenVector.size()];
		nonTrivialChildrenArray=(XMLable[])nonTrivialChildrenVector.toArray(nonTrivialChildrenArray);
		return nonTrivialChildrenArray;
	}
	/**
	 * Nested structures are queried first, each with the same where clause, and their XML strings
	 * are kept in order; then one SELECT of the simple columns is built, for example "select  a, b
	 * from t  where x= '1'".
	 */
	private static String unPersist(Connection con,XMLableStructure structure,String searchFields)  throws SQLException {
		String table=structure.getName();
		StringBuffer selectStmtBuf=new StringBuffer("select ");
		Vector nonTrivialVec=new Vector();
		int stringElementCount=0;
		for(int i=0;i<structure.size();i++) {
			XMLableStructure element=(XMLableStructure)structure.get(i);//Selecting all string elements first
			if(element.isSimple()){
				if(++stringElementCount>1) selectStmtBuf.append(",");
				selectStmtBuf.append(" "+element.getName());
			} else {
				String subXml=unPersist(con,element,searchFields);
				nonTrivialVec.add(subXml);
			}
		}
		selectStmtBuf.append(" from "+table+" "+" where "+searchFields);
		return unPersist(con,structure,selectStmtBuf.toString(),nonTrivialVec); 
	}
	/**
	 * Each row becomes <name>…</name>, with simple columns as child elements in structure order
	 * and nested XML placed at the matching positions. The same nested strings are repeated in
	 * every row. Several rows give sibling elements, and the reparse keeps only the first; no rows
	 * give "", which the String constructor rejects as malformed.
	 */
	private static String unPersist(Connection con,XMLableStructure structure,String query, Vector nonTrivialVec) throws SQLException {
		String elementName=structure.getName();
		Statement stmt=con.createStatement();
		try {
			ResultSet rs=stmt.executeQuery(query);
			StringBuffer xmlBuf=new StringBuffer();
			while(rs.next()) {
				xmlBuf.append("<"+elementName+">");
				int nonTrivialVecCount=0;
				for(int i=0;i<structure.size();i++) {
					XMLableStructure element=(XMLableStructure)structure.get(i);
					if(element.isSimple()){
						String data=rs.getString(element.getName());
						// A NULL column is left out; parsed text keeps its entities, so only a raw '<' is escaped
						if(data!=null) xmlBuf.append("<"+element.getName()+">"+data.replace("<","&lt;")+"</"+element.getName()+">");
					} else {
						xmlBuf.append(nonTrivialVec.get(nonTrivialVecCount));
						nonTrivialVecCount++;
					}
				}
				xmlBuf.append("</"+elementName+">");
			}
			rs.close();
			return xmlBuf.toString(); //This is the XML representation
		} finally {
			stmt.close();
		}
	}
	/**
	 * Builds "field= 'value'" terms joined by " and "; field names pass checkIdentifier and quotes
	 * in values are doubled, so it's becomes 'it''s'.
	 */
	public static XMLable unPersist(Connection con,XMLableStructure structure,Map searchFields) throws Exception {
		Set keySet=searchFields.keySet();
		Iterator keysIterator=keySet.iterator();
		StringBuffer sb=new StringBuffer();
		int i=0;
		while(keysIterator.hasNext()) {
			if(i>0) sb.append(" and ");
			String field=(String)keysIterator.next();
			String value=(String)searchFields.get(field);
			// Escape quotes so the value stays a single SQL string literal
			String escapedValue=value==null?null:value.replace("'","''");
			sb.append(checkIdentifier(con,field)+"= '"+escapedValue+"'");
			i++;
		}
        return new XMLable(unPersist(con,structure,sb.toString()));
	}
    public static boolean isElement(XMLable xmlable) {
    	if(xmlable.type==XMLable.CONTAINER || xmlable.type==XMLable.EMPTY) {
    		return true;
		} else {
			return false;
		} 
    }
    public boolean isElement() {
        return isElement(this);
    }
    /**
     * Includes the prologue when this node has no parent.
     */
    public String toString() {
    	ByteArrayOutputStream bout=new ByteArrayOutputStream();
        try {
            doXml(bout);
        } catch(IOException ioe) {
        	return null; // Never thrown
        }
		return bout.toString(StandardCharsets.UTF_8);
    }
    public void setValidationMessage(String str) {
		// Only the first message is kept; later ones are ignored until none is set.
		if (message==null) message=str;
	}
	public String getValidationMessage() {
		return message;
	}
    public String getPcData() {
        return pcdata;
    }
	/**
	 * Returns the stored Vector itself in insertion order, or null when no element child has that
	 * name.
	 */
	public Vector getByTagName(String name) {
		if(childrenMap==null) {
			return null;
		}
		return (Vector)childrenMap.get(name);
	}
	public XMLable getFirstByTagName(String name) {
		Vector childrenVec=getByTagName(name);
		if(childrenVec==null) {
			return null;
		} else {
			// The first child added under that name, which need not be the first by position.
			return (XMLable)childrenVec.get(0);
		}
	}
	public boolean isSimple() {
		if(type==XMLable.CONTAINER && children.size()==1 && getChild(0).getXMLableType()==XMLable.PCDATA) {
			return true;
		} else {
			return false;
		}
	}
	public Iterator iterator(String name) {
		Vector vec=getByTagName(name);
		if(vec==null) {
			return null;
		} else {
			return vec.iterator();
		}
	}
	/**
	 * Returns "" when the field is absent; a present field must be a simple element.
	 */
	public static String getField(XMLable xml,String field) {
		XMLable fieldXml=xml.getFirstByTagName(field);
		return fieldXml==null?"":fieldXml.getSimpleElementData();
	}
	public String getField(String field) {
		return getField(this,field);
	}
	/**
	 * Identity match; -1 for a non-container.
	 */
	public int indexOf(XMLable child) {
		if(this.children==null) {
			return -1;
		} else {
			return children.indexOf(child);
		}
	}
	public int indexOf(XMLable child,int index) {
		if(this.children==null) {
			return -1;
		} else {
			return children.indexOf(child,index);
		}
	}
}
