/*
 * Tests GAdministrator on database ADMINDB. It checks that the database is listed, and that
 * creating it twice, opening a missing database or giving a wrong password each fail. It also
 * checks that lastSchemaUpdateTime written through the administrator is read back from the stored
 * entity.
 */
package jp.mitenia.sql4g;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

import appengine.LocalAppEngine;

public class GAdministratorTest {

	@BeforeClass
	public static void setUp() {
		LocalAppEngine.start();
	}

	@Test
	public void createListAndReopen() throws Exception {
		new GAdministrator("ADMINDB", "admin", "secret", true);

		// findAll is expected to fill the servlet's static databaseMap, which is read here through
		// reflection.
		SQL4GServlet.DatabaseMap map = new SQL4GServlet.DatabaseMap();
		map.findAll();
		Field f = SQL4GServlet.class.getDeclaredField("databaseMap");
		f.setAccessible(true);
		SQL4G.PersistenceObject info = ((SQL4GServlet.DatabaseMap) f.get(null)).get("ADMINDB");
		assertEquals("admin", info.getAdminUsername());

		try {
			new GAdministrator("ADMINDB", "admin", "secret", true);
			fail();
		} catch (GAdministrator.AlreadyExistsDatabaseException x) {
		}
		try {
			new GAdministrator("NODB", "admin", "secret");
			fail();
		} catch (GAdministrator.DatabaseNotFoundException x) {
		}
		// A wrong password must fail with an SQLException that is not DatabaseNotFoundException,
		// so the two failures stay distinct.
		try {
			new GAdministrator("ADMINDB", "admin", "wrong");
			fail();
		} catch (SQLException x) {
			assertFalse(x instanceof GAdministrator.DatabaseNotFoundException);
		}

		GAdministrator admin = new GAdministrator("ADMINDB", "admin", "secret");
		admin.setLastSchemaUpdateTime(12345L);
		// The value must already be stored by the time the connection closes, because the next
		// lines read it back from the datastore.
		admin.getConnection().close();
		assertEquals(12345L, new SQL4G.PersistenceObject("ADMINDB", true).getLastSchemaUpdateTime());
		assertEquals(12345L, new GAdministrator("ADMINDB", "admin", "secret").getLastSchemaUpdateTime());
	}
}
