/*
 * Opens the theme screen from the Admin hub, checks it shows the theme list titled テーマ一覧, and
 * checks that its テーマ一覧 sub menu shows the same list.
 */
package org.torverio.admin.theme;

import org.junit.jupiter.api.Test;
import org.torverio.WebAppTest;

/** The theme screen reached from the Admin hub. */
class ThemeMainTest extends WebAppTest {

    @Test
    void theThemeMenuOpensTheThemeList() {
        install();
        signIn(ADMIN, ADMIN_PASSWORD);
        clickMenu("管理");
        clickMenu("テーマ");
        tester.assertRenderedPage(ThemeMain.class);
        tester.assertComponent("section", ThemeListView.class);
        tester.assertLabel("section:sectionTitle", "テーマ一覧");
        clickMenu("テーマ一覧");
        tester.assertComponent("section", ThemeListView.class);
    }
}
