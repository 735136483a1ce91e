package org.torverio.components;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.model.Model;
import org.torverio.datawrapper.Column;

/**
 * An Ajax checkbox that copies its state into a bound data column on every change. A checked box
 * writes "1" and an unchecked one writes "0", and nothing is written while no column is bound. The
 * component returns itself through the IColumnBindedComponent interface.
 */
public class ColumnBindedAjaxCheckBox extends AjaxCheckBox implements IColumnBindedComponent {

    private Column bindedColumn;

    public ColumnBindedAjaxCheckBox(String id, Model model) {
        super(id, model);
        // The markup id is needed so the checkbox can be targeted by Ajax requests.
        setOutputMarkupId(true);
    }

    @Override
    public void setBindedColumn(Column column) {
        this.bindedColumn = column;
    }

    @Override
    public Column getBindedColumn() {
        return bindedColumn;
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    protected void onUpdate( AjaxRequestTarget target) {
        if (bindedColumn != null) {
            // The model object is a Boolean, so the column receives the flag as text, for example
            // checked gives "1".
            if(getModelObject()){
                bindedColumn.setValue("1");
            }else{
                bindedColumn.setValue("0");
            }
        }
    }
}
