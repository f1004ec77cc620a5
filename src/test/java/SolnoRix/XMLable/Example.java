package SolnoRix.XMLable;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * What a caller of the library does with an incoming request: read it, validate it, persist it
 * into an H2 in-memory database, read it back and print it.
 * Usage: Example request.xml
 */
public class Example {

	/** A request with a numeric request_id, a customer and one or more items, each with sku and qty. */
	static XMLableStructure requestStructure() throws Exception {
		// The two strings are the minimum and maximum occurrence of the element. The optional
		// fifth argument is the pattern its PCDATA must match.
		XMLableStructure request=new XMLableStructure("request",XMLable.CONTAINER,"1","1");
		request.add(new XMLableStructure("request_id",XMLable.CONTAINER,"1","1","\\d+"));
		request.add(new XMLableStructure("customer",XMLable.CONTAINER,"1","1","[^<]+"));
		// The "*" maximum lets item repeat, so a request carries one or more items.
		XMLableStructure item=new XMLableStructure("item",XMLable.CONTAINER,"1","*");
		item.add(new XMLableStructure("sku",XMLable.CONTAINER,"1","1","[^<]+"));
		item.add(new XMLableStructure("qty",XMLable.CONTAINER,"1","1","\\d+"));
		request.add(item);
		return request;
	}

	public static void main(String[] args) throws Exception {
		XMLable xml;
		try(InputStream in=new FileInputStream(args[0])) {
			xml=new XMLable(new String(in.readAllBytes(),"UTF-8"));
		}
		XMLableStructure structure=requestStructure();
		// On failure, validate leaves its reason on the tree, where getValidationMessage reads it.
		if(!XMLableStructure.validate(xml,structure)) {
			System.err.println("Invalid request: "+xml.getValidationMessage());
			System.exit(1);
		}
		// The in-memory database starts empty on each run, so the tables are created here every
		// time.
		try(Connection con=DriverManager.getConnection("jdbc:h2:mem:example")) {
			try(Statement stmt=con.createStatement()) {
				stmt.execute("CREATE TABLE request (request_id INT, customer VARCHAR(200))");
				stmt.execute("CREATE TABLE item (request_id INT, item_id INT, sku VARCHAR(50), qty INT)");
			}
			String requestId=xml.getField("request_id");
			// Each child row (item) repeats the request_id column given here, so it can be joined
			// to its request.
			Map refs=new HashMap();
			refs.put("request_id",requestId);
			Vector refVector=new Vector();
			refVector.add(refs);
			xml.persist(con,refVector);

			Map search=new HashMap();
			search.put("request_id",requestId);
			// unPersist rebuilds the tree by following the structure, starting from the rows that
			// match the search map.
			System.out.print(XMLable.unPersist(con,structure,search));
		}
	}
}
