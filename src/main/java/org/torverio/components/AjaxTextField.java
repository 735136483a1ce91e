package org.torverio.components;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;

/**
 * Makes a generic text field that posts on each browser change event, updates its model, then
 * calls the overridable onChanged hook. It always writes its markup id so Ajax responses can
 * refresh it.
 */
public class AjaxTextField<T> extends TextField<T>{

    /**
     * The raw IModel is passed straight to TextField, so the model's type must match T.
     */
    public AjaxTextField(String id, IModel model) {
        super(id, model);
        add(new AjaxFormComponentUpdatingBehavior("change") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                onChanged(target);
            }
        });
        setOutputMarkupId(true);
    }

    protected void onChanged(AjaxRequestTarget target) {
    }

}
