package org.torverio.plugin.product;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.torverio.WebAppTest;
import org.torverio.index.Index;

/** The product plugin has no screen: the first page only creates its tables. */
class ProductTablesTest extends WebAppTest {

    @Test
    void theFirstPageCreatesTheEightProductTables() {
        tester.startPage(Index.class);
        for (String table : new String[]{"PRODUCT", "PRICE", "PRODUCT_SEARCH_KEY", "TAX", "PRODUCT_TAX_LINK",
                "PRODUCT_CATEGORY_TYPE", "PRODUCT_CATEGORY", "PRODUCT_CATEGORY_LINK"}) {
            assertTrue(jdbc().isExistTable(table), table);
        }
    }
}
