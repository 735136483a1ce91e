/*
 * Page shown after installation; it only sets InstalledPanel as the session's initial section.
 */
package org.torverio.installer;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;
import org.torverio.TorverioSession;

public class Installed extends TorverioPage {

    public Installed(PageParameters parameters) {
        super(parameters);

    }

    @Override
    public void defineInitialSection(TorverioSession session) {
        session.setSectionClass(InstalledPanel.class);
    }

}
