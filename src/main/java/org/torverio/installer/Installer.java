/*
 * Entry page of installation: it reports the admin as recorded, starts the session on
 * InstallInfoPanel and titles itself through getSentence.
 */
package org.torverio.installer;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;
import org.torverio.TorverioSession;

public class Installer extends TorverioPage {

    private InstallInfoPanel installInfoPanel;


    public Installer(PageParameters parameters) {
        super(parameters);
    }

    @Override
    public boolean isAdminRecorded() {
        return true;
    }

    @Override
    public void defineInitialSection(TorverioSession session) {

        // The registration form is the first section this page shows.
        session.setSectionClass(InstallInfoPanel.class);
    }

    @Override
    public String getPageTitle() {
        return getSentence("システムインストール");
    }

}
