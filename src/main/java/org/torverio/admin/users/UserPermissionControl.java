/*
 * Page section, attached to a TorverioPage under a component id, whose own code supplies its title
 * through getSentence.
 */
package org.torverio.admin.users;

import org.torverio.TorverioPage;
import org.torverio.TorverioSection;

public class UserPermissionControl extends TorverioSection{

    public UserPermissionControl(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {
    }

    @Override
    public String getTitle() {
        return getSentence("\u6a29\u9650\u5909\u66f4\u30b3\u30f3\u30c8\u30ed\u30fc\u30eb");
    }
}
