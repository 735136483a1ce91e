/*
 * An AjaxSubmitLink that adds a TinyMceAjaxSubmitModifier in both constructors. The link's onclick
 * then calls tinyMCE.triggerSave first, copying editor content into the textareas before the Ajax
 * submit reads the form. Subclasses provide the submit handling.
 */
package wicket.contrib.tinymce4.ajax;

import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.markup.html.form.Form;

/**
 * {@link AjaxSubmitLink} for use inside TinyMce markup
 */
public abstract class TinyMceAjaxSubmitLink extends AjaxSubmitLink {

    private static final long serialVersionUID = 1L;

    /**
     * @see org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink#AjaxSubmitLink(String)
     */
    public TinyMceAjaxSubmitLink(String id) {
        super(id);
        addTinyMceAjaxSubmitModifier();
    }
    /**
     * @see org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink#AjaxSubmitLink(String, org.apache.wicket.markup.html.form.Form)
     */
    public TinyMceAjaxSubmitLink(String id, Form form) {
        super(id, form);
        addTinyMceAjaxSubmitModifier();
    }

    /**
     * Each constructor calls this once, so each link gets a single modifier.
     */
    private void addTinyMceAjaxSubmitModifier() {
        add(new TinyMceAjaxSubmitModifier());
    }

}
