package org.torverio.admin.users;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.torverio.WebAppTest;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UserAdminTest extends WebAppTest {

    @Test
    @Order(1)
    void render() {
        install();
        signIn(ADMIN, ADMIN_PASSWORD);
        clickMenu("管理");
        clickMenu("ユーザー管理");
        clickMenu("アカウント新規作成");
        tester.assertComponent("section", NewUser.class);
        clickMenu("アカウント編集");
        tester.assertComponent("section", EditUser.class);
    }
}
