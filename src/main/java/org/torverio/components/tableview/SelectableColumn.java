/*
 * Defines a table column whose cells are clickable: each cell gets a SelectActionPanel holding an
 * Ajax link labelled with the row's value for the column's sort property. Clicking records the row
 * as the TableView's selection and passes it to onSelected, which subclasses implement.
 */
package org.torverio.components.tableview;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public abstract class SelectableColumn extends AbstractColumn<Record, String>{

    private static final long serialVersionUID = 1L;
    
    private TableView tableView;
    
    public SelectableColumn(IModel<String> displayModel, String sortProperty, TableView tableView) {
        super(displayModel, sortProperty);
        this.tableView = tableView;
    }
    
    @Override
    public void populateItem(Item<ICellPopulator<Record>> cellItem, String componentId, IModel<Record> model) {
        // The sort property doubles as the key of the value shown in each cell.
        String sprop = getSortProperty();
        cellItem.add(new SelectActionPanel(componentId, model, tableView) {

            @Override
            public void drawContents(IModel<Record> model, TableView parent) {
               
                Record record = model.getObject();
                
                String value = record.get(sprop);
                // When the row has no such key, the property name itself is shown instead.
                if(value == null){
                    value = sprop;
                }

                AjaxLink<String> select = new AjaxLink<String>("select"){

                    private static final long serialVersionUID = 1L;
                    
                    private Record selected;
                    
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // The link's parent is the panel, whose default model is the row model
                        // passed to it, so this yields the clicked Record.
                        selected = (Record)getParent().getDefaultModelObject();
                        // parent is the TableView given to the column; without one, only
                        // onSelected runs.
                        if(parent != null){
                            parent.setSelected(selected);
                        }
                        onSelected(target, selected);
                    }

                };
                
                Label label = new Label("selLabel", Model.of(value));
                select.add(label);
                add(select);
            }
        });
    }
    
    public abstract void onSelected(AjaxRequestTarget target, Record selected);
}
