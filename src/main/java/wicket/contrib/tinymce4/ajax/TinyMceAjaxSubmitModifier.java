package wicket.contrib.tinymce4.ajax;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.model.Model;

/**
 * Use this component in order to set tinyMCE's content to its textarea before calling the ajax
 * call. This way the content of tinyMCE can be used by the onclick method.
 */
public class TinyMceAjaxSubmitModifier extends AttributeModifier {

    private static final long serialVersionUID = 1L;

    /**
     * TinyMce4による、エディタ側内容の入力フィールドへの反映処理(STATIC)
     */
    public static final String SAVE_TRIGGER = "tinyMCE.triggerSave(true,true);";

    /**
     * {@link AttributeModifier}
     */
    public TinyMceAjaxSubmitModifier() {
        // newValue below merges this with any onclick already present.
        super("onclick", Model.of(SAVE_TRIGGER));
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected String newValue(final String currentValue, final String replacementValue) {
        // The save trigger must run before any existing onclick script, such as the Ajax submit,
        // so it sends the saved content.
        String result = replacementValue; // save trigger comes first
        if (currentValue != null) // append other onclick event when exists
        {
            result = result + currentValue;
        }
        return result;
    }
}
