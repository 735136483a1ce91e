/*
 * Page section whose title comes from getSentence with a fixed key, and whose drawContent draws
 * nothing.
 */
package org.torverio.plugin.information;

import org.torverio.TorverioPage;
import org.torverio.TorverioSection;

public class InfomationSetting extends TorverioSection {

    public InfomationSetting(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {
    }

    @Override
    public String getTitle() {
        return this.getSentence("インフォメーション");
    }
    
}
