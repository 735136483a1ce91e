/*
 * Abstract panel for one table cell that keeps a reference to its TableView and, from its
 * constructor, calls drawContents so the subclass builds its children from the row model and the
 * table view.
 */
package org.torverio.components.tableview;

import org.apache.wicket.model.IModel;
import org.torverio.TorverioPanel;

public abstract class SelectActionPanel extends TorverioPanel {
    
    private static final long serialVersionUID = 1L;

    private Record selected;
    
    private TableView parent;
    
    public SelectActionPanel(String id , IModel<Record> model, TableView parent) {
        super(id, model);
        this.parent = parent;
        drawContents(model, parent);
    }
    
    public abstract void drawContents(IModel<Record> model, TableView parent);
    
    @Override
    public String getTitle(){
        return getSentence("SelectActionPanel");
    }
}
