/*
 * Exercises the Table and Column data layer against an H2 database served over TCP from a
 * temporary directory. Setup creates seven tables, running alterOrCreateTable twice on each so
 * that a second run on an existing table must succeed. It then seeds an admin user and that user's
 * -1 organization link. The tests check table and column names and defaults, merge, insert, update
 * and count, and selects that filter, join two tables and alias columns. All tests share one
 * database, so rows written by one test are visible to the others.
 */
package org.torverio.datawrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torverio.PasswordCripter;
import org.torverio.admin.organization.data.Organization;
import org.torverio.admin.organization.data.OrganizationUserLink;
import org.torverio.admin.users.data.User;
import org.torverio.admin.users.data.UserAuth;
import org.torverio.admin.users.data.UserAuthLink;
import org.torverio.menu.data.Menu;
import org.torverio.plugin.mail.MailSetting;

/**
 * The data layer driven through the project's own tables against an H2 TCP server.
 */
class DataWrapperTest {

    static Server server;
    static IJdbcSupplier supplier;

    @BeforeAll
    static void startDatabase() throws Exception {
        // Port 0 lets H2 pick a free port, which getPort reads back for the URL; the database
        // lives in a new temporary base directory.
        server = Server.createTcpServer("-tcpPort", "0", "-baseDir",
                Files.createTempDirectory("datawrapper").toString()).start();
        Jdbc jdbc = new Jdbc("jdbc:h2:tcp://localhost:" + server.getPort() + "/test");
        // Every table gets this supplier, which always hands out the same Jdbc.
        supplier = () -> jdbc;
        for (Table table : new Table[]{new User(), new UserAuth(), new UserAuthLink(), new Organization(),
            new OrganizationUserLink(), new Menu(), new MailSetting()}) {
            table.alterOrCreateTable(supplier);
            table.alterOrCreateTable(supplier);
        }
        // seeded as installer/InstallInfoPanel.initDb does
        String passkey = PasswordCripter.get("admin", "secret");
        jdbc.execute(String.format("insert into USER (USER_ACCOUNT, USER_EMAIL, USER_PASSKEY, USER_APIKEY) "
                + "values ('%s','%s','%s', '%s') ", "admin", "admin@example.com", passkey, PasswordCripter.get("admin", passkey)));
        OrganizationUserLink link = new OrganizationUserLink();
        link.setJdbcSupplier(supplier);
        // Links the seeded user, id 1, to organization -1.
        link.merge(new Column[]{link.UserId.setValue((Integer) 1), link.OrganizationId.setValue(-1)});
    }

    @AfterAll
    static void stopDatabase() {
        server.stop();
    }

    @Test
    void createsTablesWithTheNamesTheHandWrittenSqlUses() throws Exception {
        Jdbc jdbc = supplier.getJdbc();
        assertTrue(jdbc.isExistTable("USER_AUTH_LINK"));
        // Table names are upper snake case, USER_AUTH_LINK, and not the words run together.
        assertFalse(jdbc.isExistTable("USERAUTHLINK"));
        jdbc.execute("insert into MENU(MENU_KEY, MENU_CAPTION_KEY, TARGET, HAS_ICON) values ('k', 'c', 't', 1)");
        try (ResultSet rs = jdbc.select("select USER_PASSKEY, ORDINAL_WEIGHT, USER_AUTH_LEVEL from USER, MENU")) {
            assertTrue(rs.next());
            // The cross join of USER and MENU needs a row in each. USER_AUTH_LEVEL was never
            // inserted and reads 4, its column default.
            assertEquals(4, rs.getInt("USER_AUTH_LEVEL"));
        }
        assertTrue(new OrganizationUserLink().getCreateSentence().endsWith("PRIMARY KEY(\"ORGANIZATION_ID\", \"USER_ID\"))"));
    }

    @Test
    void mergesInsertsUpdatesAndCounts() throws Exception {
        MailSetting setting = new MailSetting();
        setting.setJdbcSupplier(supplier);
        // Merging twice with the same Key updates the one row, leaving value b and a count of 1.
        setting.merge(setting.Key.setValue("host"), setting.Value.setValue("a"));
        setting.merge(setting.Key.setValue("host"), setting.Value.setValue("b"));
        assertEquals("b", setting.getParameter("host"));
        assertEquals(1, setting.getCount(setting.Key.sameValueOf("host")));

        Organization org = new Organization();
        org.setJdbcSupplier(supplier);
        for (String name : new String[]{"first", "second"}) {
            // Clears values before each merge, so each merge without a key carries only the five
            // values set for that name.
            org.clearValues();
            org.OrganizationName.setValue(name);
            org.OrganizationKana.setValue(name);
            org.Zipcode.setValue("0");
            org.Address.setValue("-");
            org.Phone.setValue("0");
            org.merge();
        }
        // Unselecting every column makes the select return only the columns marked selectable.
        org.unselectAllColumn();
        int second;
        try (ResultSet rs = org.select(org.OrganizationId.setSelectable(true), org.OrganizationName.sameValueOf("second"))) {
            assertTrue(rs.next());
            second = org.OrganizationId.of(rs);
        }
        org.clearValues();
        org.OrganizationId.setValue(second);
        org.Fax.setValue("123");
        org.merge(); // key given: updates that row only
        org.Phone.setValue("999");
        org.update(org.OrganizationName.sameValueOf("first"));
        org.insert(org.OrganizationName.setValue("third"), org.OrganizationKana.setValue("k"),
                org.Zipcode.setValue("0"), org.Address.setValue("-"), org.Phone.setValue("0"));
        org.unselectAllColumn();
        try (ResultSet rs = org.select(org.OrganizationId.setSelectable(true), org.Fax.setSelectable(true),
                org.Phone.setSelectable(true), org.ParentId.setSelectable(true), org.Zipcode.sameValueOf("0"),
                org.OrganizationId.asc())) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                // Ids are printed relative to second, so the rows read -1, 0 and 1 whatever ids
                // the database chose. First has Phone 999 from the update, second has Fax 123 from
                // the keyed merge, and ParentId reads -1 on all three.
                rows.add((org.OrganizationId.of(rs) - second) + ":" + org.Fax.of(rs) + ":" + org.Phone.of(rs) + ":" + org.ParentId.of(rs));
            }
            assertEquals(List.of("-1:null:999:-1", "0:123:0:-1", "1:null:0:-1"), rows);
        }
        // Second and third are the two rows that keep Phone 0.
        assertEquals(2, org.getSelectCount(org.Phone.sameValueOf("0")));
    }

    @Test
    void selectsWithConditionsAndJoins() throws Exception {
        Organization org = new Organization();
        OrganizationUserLink link = new OrganizationUserLink();
        link.setJdbcSupplier(supplier);
        org.setJdbcSupplier(supplier);
        org.insert(org.OrganizationName.setValue("joined"), org.OrganizationKana.setValue("k"),
                org.Zipcode.setValue("1"), org.Address.setValue("-"), org.Phone.setValue("1"), org.ParentId.setValue(7));
        org.unselectAllColumn();
        int id;
        try (ResultSet rs = org.select(org.OrganizationId.setSelectable(true), org.OrganizationName.like("join%"))) {
            assertTrue(rs.next());
            id = org.OrganizationId.of(rs);
        }
        link.merge(link.OrganizationId.setValue(id), link.UserId.setValue(1));
        // as TorverioSession.authenticate reads the organization of a user
        link.unselectAllColumn();
        // The select mixes columns of link and org with only a condition on link, so the tables
        // are joined on ORGANIZATION_ID. The -1 link seeded for user 1 has no ORGANIZATION row, so
        // only the new link's row comes back, with ParentId 7.
        try (ResultSet rs = link.select(link.OrganizationId.setSelectable(true), org.ParentId.setSelectable(true),
                link.UserId.sameValueOf("1"))) {
            assertTrue(rs.next());
            assertEquals(id, org.OrganizationId.of(rs));
            assertEquals(7, org.ParentId.of(rs));
            assertFalse(rs.next());
        }
        // With aliases taken from the ja_JP logical names, the generated SQL names
        // ORGANIZATION_NAME as 組織名称 and carries the join condition.
        org.setAliasFromLogicalName("ja_JP");
        String sql = link.getSelectSentence(org.OrganizationName.setSelectable(true), link.UserId.sameValueOf(""));
        assertTrue(sql.contains("\"ORGANIZATION\".\"ORGANIZATION_NAME\" AS \"組織名称\""), sql);
        assertTrue(sql.contains("\"ORGANIZATION\".\"ORGANIZATION_ID\" = \"ORGANIZATION_USER_LINK\".\"ORGANIZATION_ID\""), sql);
        // An empty-string condition on UserId matches no link, so the count is 0.
        assertEquals(0, link.getCount(link.UserId.sameValueOf("")));
    }
}
