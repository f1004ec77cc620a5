/*
 * Each test opens its own H2 in-memory database and creates the request, item and request_item
 * tables in it. It then persists an XMLable tree and checks the stored rows through rows(), or
 * reads the tree back with unPersist and compares it with the original by serialized text. The
 * connection is closed after every test, so each test starts with empty tables.
 */
package SolnoRix.XMLable;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PersistTest {

	/**
	 * Counter that gives each test a new database name (persist0, persist1, …), so CREATE TABLE
	 * never runs into a table left behind by an earlier test.
	 */
	private static int databases=0;
	private Connection con;

	@Before
	public void createTables() throws SQLException {
		con=DriverManager.getConnection("jdbc:h2:mem:persist"+(databases++));
		try(Statement stmt=con.createStatement()) {
			stmt.execute("CREATE TABLE request (request_id INT, customer VARCHAR(200))");
			stmt.execute("CREATE TABLE item (request_id INT, item_id INT, sku VARCHAR(50), qty INT)");
			// request_item is used only by the uniquified-name test, where the item table name is
			// joined to its parent's name with an underscore.
			stmt.execute("CREATE TABLE request_item (request_id INT, item_id INT, sku VARCHAR(50), qty INT)");
		}
	}

	@After
	public void close() throws SQLException {
		con.close();
	}

	/**
	 * Wraps a single column-to-value map in a Vector, the reference form that persist takes. The
	 * tests pass a null value and expect the column to be filled from the tree's own request_id
	 * (42) on both the request row and every item row.
	 */
	private static Vector refs(String column,String value) {
		Map refMap=new HashMap();
		refMap.put(column,value);
		Vector refVector=new Vector();
		refVector.add(refMap);
		return refVector;
	}

	/**
	 * Flattens a result set into text, with a comma between columns and a semicolon after each
	 * row. Two rows (42,1) and (42,2) give "42,1;42,2;", and no rows give "". A SQL NULL comes
	 * back from getString as null, which StringBuilder appends as "null".
	 */
	private String rows(String query) throws SQLException {
		StringBuilder sb=new StringBuilder();
		try(Statement stmt=con.createStatement();ResultSet rs=stmt.executeQuery(query)) {
			int columns=rs.getMetaData().getColumnCount();
			while(rs.next()) {
				for(int i=1;i<=columns;i++) sb.append(i>1?",":"").append(rs.getString(i));
				sb.append(";");
			}
		}
		return sb.toString();
	}

	@Test
	public void persistNumbersItemsAndCarriesReferencesDown() throws Exception {
		assertTrue(XMLableStructureTest.sampleRequest().persist(con,refs("request_id",null)));
		assertEquals("42,Ada Lovelace;",rows("SELECT request_id, customer FROM request"));
		// item_id is numbered 1 and 2 in document order, and every item row carries the request_id
		// taken from the parent.
		assertEquals("42,1,AB-100,2;42,2,CD-200,5;",rows("SELECT request_id, item_id, sku, qty FROM item ORDER BY item_id"));
	}

	@Test
	public void emptyElementPersistsAsEmptyValue() throws Exception {
		assertTrue(new XMLable("<request><request_id>8</request_id><customer/></request>").persist(con,refs("request_id",null)));
		// An empty element is stored as an empty string, so the row reads "8," and not "8,null".
		assertEquals("8,;",rows("SELECT request_id, customer FROM request"));
	}

	@Test
	public void uniquifiedTableNamesJoinParentNames() throws Exception {
		// With the extra true argument, rows go to request_item, and the plain item table must
		// stay empty.
		assertTrue(XMLableStructureTest.sampleRequest().persist(con,refs("request_id",null),true));
		assertEquals("42,1,AB-100,2;42,2,CD-200,5;",rows("SELECT request_id, item_id, sku, qty FROM request_item ORDER BY item_id"));
		assertEquals("",rows("SELECT * FROM item"));
	}

	@Test
	public void unPersistReadsTreeBack() throws Exception {
		XMLable request=XMLableStructureTest.sampleRequest();
		request.persist(con,refs("request_id",null));
		Map search=new HashMap();
		search.put("request_id","42");
		assertEquals(request.toString(),XMLable.unPersist(con,Example.requestStructure(),search).toString());
	}

	@Test
	public void unPersistRepeatsElementThatHoldsAnElement() throws Exception {
		try(Statement stmt=con.createStatement()) {
			stmt.execute("CREATE TABLE gift (request_id INT, item_id INT, note VARCHAR(50))");
		}
		XMLable request=XMLableStructureTest.sampleRequest();
		request.persist(con,refs("request_id",null));
		XMLableStructure structure=Example.requestStructure();
		XMLableStructure gift=new XMLableStructure("gift",XMLable.CONTAINER,"0","1");
		gift.add(new XMLableStructure("note",XMLable.CONTAINER,"1","1","[^<]+"));
		((XMLableStructure)structure.get(2)).add(gift);
		Map search=new HashMap();
		search.put("request_id","42");
		assertEquals(request.toString(),XMLable.unPersist(con,structure,search).toString());
	}

	@Test
	public void unPersistLeavesOutNullAndEscapesMarkup() throws Exception {
		// A missing customer is stored as NULL, and the test expects unPersist to leave the
		// element out rather than produce an empty one.
		XMLable noCustomer=new XMLable("<request><request_id>6</request_id></request>");
		noCustomer.persist(con,refs("request_id",null));
		XMLable built=new XMLable("request",XMLable.CONTAINER);
		built.addChild(XMLable.makeSimpleElement("request_id","7"));
		built.addChild(XMLable.makeSimpleElement("customer","A<B"));
		built.persist(con,refs("request_id",null));
		Map search=new HashMap();
		search.put("request_id","6");
		assertEquals(noCustomer.toString(),XMLable.unPersist(con,Example.requestStructure(),search).toString());
		search.put("request_id","7");
		// getField returns the escaped text, so the read-back value is "A&lt;B".
		assertEquals("A&lt;B",XMLable.unPersist(con,Example.requestStructure(),search).getField("customer"));
	}

	@Test
	public void unPersistFindsValueWithQuote() throws Exception {
		new XMLable("<request><request_id>7</request_id><customer>O'Brien</customer></request>").persist(con,refs("request_id",null));
		XMLableStructure structure=new XMLableStructure("request",XMLable.CONTAINER,"1","1");
		structure.add(new XMLableStructure("request_id",XMLable.CONTAINER,"1","1","\\d+"));
		structure.add(new XMLableStructure("customer",XMLable.CONTAINER,"1","1","[^<]+"));
		Map search=new HashMap();
		// A search value that contains a quote must still match the stored row.
		search.put("customer","O'Brien");
		assertEquals("7",XMLable.unPersist(con,structure,search).getField("request_id"));
	}

	@Test
	public void identifierThatIsNotPlainNameIsRefused() throws Exception {
		// The element name contains a hyphen, and the search key below contains SQL text. The test
		// expects both to be rejected with SQLException.
		XMLable bad=new XMLable("<request><request_id>1</request_id><qty-x>1</qty-x></request>");
		assertThrows(SQLException.class,() -> bad.persist(con,refs("request_id",null)));
		Map search=new HashMap();
		search.put("request_id=1 or 1","1");
		assertThrows(SQLException.class,() -> XMLable.unPersist(con,Example.requestStructure(),search));
	}
}
