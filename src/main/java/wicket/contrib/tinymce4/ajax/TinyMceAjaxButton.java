/*
 * An AjaxButton that adds a TinyMceAjaxSubmitModifier in both constructors. Its onclick then runs
 * tinyMCE.triggerSave before the Ajax submit, so the form receives the editor's current content.
 * Subclasses still supply the submit handling.
 */
package wicket.contrib.tinymce4.ajax;

import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.form.Form;

/**
  *{@link AjaxButton} for use inside TinyMce markup
  */
public abstract class TinyMceAjaxButton extends AjaxButton {

    private static final long serialVersionUID = 1L;

    /**
     * @see org.apache.wicket.ajax.markup.html.form.AjaxButton#AjaxButton(String)
     */
    public TinyMceAjaxButton(String id) {
        super(id);
        addTinyMceAjaxSubmitModifier();
    }

    /**
     * @see org.apache.wicket.ajax.markup.html.form.AjaxButton#AjaxButton(String, org.apache.wicket.markup.html.form.Form)
     */
    public TinyMceAjaxButton(String id, Form form) {
        super(id, form);
        addTinyMceAjaxSubmitModifier();
    }

    /**
     * Each constructor calls this once, so every instance carries exactly one modifier.
     */
    private void addTinyMceAjaxSubmitModifier() {
        add(new TinyMceAjaxSubmitModifier());
    }



}
