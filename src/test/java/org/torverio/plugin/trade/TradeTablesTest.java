/*
 * Creates the order and order detail tables through their data classes, then selects a detail
 * together with a column of its order. Two orders share the key K1 but differ in ORGANIZATION_ID.
 * Exactly one row must come back, so the join must match on the organization as well as on the
 * key.
 */
package org.torverio.plugin.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.torverio.WebAppTest;
import org.torverio.plugin.trade.data.Order;
import org.torverio.plugin.trade.data.OrderDetail;

/** The trade plugin has neither screen nor initializer: its order tables are created here. */
class TradeTablesTest extends WebAppTest {

    @Test
    void aDetailJoinsOnlyTheOrderOfItsOwnOrganization() throws SQLException {
        Order order = new Order();
        OrderDetail detail = new OrderDetail();
        order.alterOrCreateTable(WebAppTest::jdbc);
        detail.alterOrCreateTable(WebAppTest::jdbc);
        jdbc().execute("insert into \"ORDER\" (ORGANIZATION_ID, ORDER_KEY, USER_ID, ORG_ID_FROM, ORG_ID_TO)"
                + " values (1, 'K1', 0, 1, 2), (2, 'K1', 0, 2, 1)");
        // A detail for organization 1 under K1. Only the order (1, K1), whose ORG_ID_TO is 2, may
        // join it.
        detail.insert(detail.OrganizationId.setValue(1), detail.OrderKey.setValue("K1".toCharArray()),
                detail.ItemId.setValue(5), detail.PriceId.setValue(1), detail.SubTotal.setValue(BigDecimal.TEN));
        // Clears the default selection so that only the two columns marked selectable are read.
        detail.unselectAllColumn();
        try (ResultSet rs = detail.select(detail.ItemId.setSelectable(true), order.OrgIdTo.setSelectable(true))) {
            assertTrue(rs.next());
            assertEquals(2, order.OrgIdTo.of(rs));
            assertFalse(rs.next());
        }
    }
}
