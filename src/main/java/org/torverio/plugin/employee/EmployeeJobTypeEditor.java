/*
 * A page section with an empty drawContent, whose title comes from getSentence.
 */
package org.torverio.plugin.employee;

import org.torverio.TorverioPage;
import org.torverio.TorverioSection;

public class EmployeeJobTypeEditor extends TorverioSection {

    public EmployeeJobTypeEditor(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {

        }
        @Override
        public String getTitle() {
            // The title is whatever getSentence returns for this fixed phrase.
            return getSentence("職種の編集");
        }
    }
