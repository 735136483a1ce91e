/*
 * A page section with an empty drawContent, titled by getSentence on a fixed phrase.
 */
package org.torverio.plugin.employee;

import org.torverio.TorverioPage;
import org.torverio.TorverioSection;

public class EmployeePositionEditor extends TorverioSection {
    public EmployeePositionEditor(String id, TorverioPage page) {
        // The id and owning page go straight to the TorverioSection constructor.
        super(id, page);
 
    }

    @Override
    public void drawContent() {
        
    }

    @Override
    public String getTitle() {
        return getSentence("役職の編集");
    }
    
}
