/*
 * Ajax text field that copies each change into its bound Column: when the change callback fires,
 * the field's current value is written to that column.
 */
package org.torverio.components;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.model.IModel;
import org.torverio.datawrapper.Column;

public class ColumnBindedTextField extends AjaxTextField implements IColumnBindedComponent {

    private Column bindedColumn;

    public ColumnBindedTextField(String id, IModel model) {
        super(id, model);
        setOutputMarkupId(true);
    }

    @Override
    protected void onChanged(AjaxRequestTarget target) {
        // If no column has been set yet, edits stay only in the field; setBindedColumn must run
        // first.
        if (bindedColumn != null) {
            bindedColumn.setValue(this.getValue());
        }
    }

    @Override
    public void setBindedColumn(Column column) {
        bindedColumn = column;
    }

    @Override
    public Column getBindedColumn() {
        return bindedColumn;
    }

    @Override
    public Component getComponent() {
        return this;
    }
}
