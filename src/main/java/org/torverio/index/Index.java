/*
 * Home page: it only chooses the section class the session shows first and supplies its title
 * through getSentence.
 */
package org.torverio.index;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;
import org.torverio.TorverioSession;
import org.torverio.content.ContentView;

public class Index extends TorverioPage {

	private static final long serialVersionUID = 1L;
        private Label userAccount=null;
        
	public Index(final PageParameters parameters) {
		super(parameters);
	}

        @Override
        protected void defineInitialSection(TorverioSession session) {
        // Records ContentView as the session's section class, so this page's first section is
        // ContentView.
        session.setSectionClass(ContentView.class);
        
    }
        
    @Override
    public String getPageTitle() {
        return getSentence("トップページ");
    }
}
