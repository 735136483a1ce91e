/*
 * Callback contract for Ajax submits from a SubmitPanel, plus a separate merge notification.
 */
package org.torverio.components;

import org.apache.wicket.ajax.AjaxRequestTarget;

public interface ISubmitter {
    public void onSubmit(AjaxRequestTarget target, SubmitPanel panel);    
    public void onMerged();
}
