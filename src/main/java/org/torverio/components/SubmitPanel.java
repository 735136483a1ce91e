package org.torverio.components;

import java.util.ArrayList;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;

/**
 * 確定ボタン付きパネルです。
 * <br>
 * 実装された ISubmitter インターフェースを merge()で追加すると、確定ボタンが押された時にその onSubmit() メソッドが実行されます。
 */
public class SubmitPanel extends TorverioContentHolder {

	private ArrayList<ISubmitter> submitters;
	private AjaxButton submitButton;

	/**
	 * コンストラクタです。
	 * 
	 * @param id    Wicket component id
	 * @param page  当コンポーネントを配置するClearfyPageです。
	 */
	public SubmitPanel(String id, TorverioPage page) {
		super(id, page);
	}


	@Override
	public void drawContent() {
		// The list exists only after drawContent, so merge must not be called before it.
		submitters = new ArrayList<>();
		submitButton = new AjaxButton("submitButton",Model.of(getSentence("登録"))) {
			@Override
			public void onSubmit(AjaxRequestTarget target, Form<?> form) {
				SubmitPanel.this.onSubmit(target,submitters);
			}
		};

		add(submitButton);
	}

	@Override
	public String getTitle() {
		return getSentence("SUBMIT_PANEL");
	}

	@Override
	public void initializeMenu() {}

	/**
	 * 登録されたISubmitter群を取得します。
	 * 
	 * @return submitters
	 */
	public ArrayList<ISubmitter> getSubmitters() {
		// Returns the live list, so changes to it change what runs on submit.
		return submitters;
	}

	/**
	 * 確定ボタンが押されたときの処理です。
	 * <br>
	 * 登録されたISubmitterのonSubmit() メソッドを順番に実行します。
	 * @param target Ajaxリクエストターゲット
	 * @param submitters 登録されたISubmitter群
	 * 
	 */
	protected void onSubmit(AjaxRequestTarget target, ArrayList<ISubmitter> submitters) {
		// Runs submitters in merge order. An exception from one stops the remaining ones.
		submitters.forEach(submitter->{
			submitter.onSubmit(target,this);
		});
	}

	/**
	 * ISubmitterを登録します。
	 * 
	 * @param submitter 登録する ISubmitter
	 */
	public void merge(ISubmitter submitter) {
		// onMerged runs first. If it throws, the submitter is not registered.
		submitter.onMerged();
		submitters.add(submitter);
	}
}
