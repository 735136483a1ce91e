/*
 * Builds one editable time slot: a date text field, a day-of-week drop-down, start and end time
 * fields, and save and remove Ajax buttons whose backgrounds are theme images. Button submits go
 * to the abstract onSaveButtonClicked and onRemoveButtonClicked, which subclasses implement.
 * Callers pick a control with the int constants: setControlVisiblie acts only on DATE and
 * DAY_OF_WEEK, and setControlValue only on START_TIME and END_TIME. All fields are created in
 * drawContent, so the getters and setters rely on it having run.
 */
package org.torverio.components;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.ContextRelativeResourceReference;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;

/**
 * 曜日ごとの開始終了時刻指定コンポーネントです。
 *
 */
public abstract class StartEndTimePicker extends TorverioContentHolder {

	/**
	 * 開始時刻入力フォームのコンポーネントIDです。
	 */
	public static final String PROPERTY_START_TIME = "startTime";
	/**
	 * 終了時刻入力フォームのコンポーネントIDです。
	 */
	public static final String PROPERTY_END_TIME = "endTime";

	/**
	 * 日付入力フォームを示すコントロールです。
	 */
	public static final int DATE = 0;
	/**
	 * 曜日入力フォームを示すコントロールです。
	 */
	public static final int DAY_OF_WEEK = 1;
	/**
	 * 開始時刻入力フォームを示すコントロールです。
	 */
	public static final int START_TIME = 2;
	/**
	 * 終了時刻入力フォームを示すコントロールです。
	 */
	public static final int END_TIME = 3;

	private TextField<String> date;
	private DropDownChoice dayOfWeeks;
	private Image saveIcon;
	private Image removeIcon;
	private TextField<String> startTime;
	private TextField<String> endTime;
	private AjaxButton minusButton;
	private AjaxButton saveButton;


	/**
	 * コンストラクタです。
	 * 
	 * @param id    Wicket component id
	 * @param page  当コンポーネントを配置するClearfyPageです。
	 */
	public StartEndTimePicker(String id, TorverioPage page) {
		super(id, page);
	}

	@Override
	public void drawContent() {
		// Gives the whole picker a markup id so a handler can repaint it through the Ajax target.
		setOutputMarkupId(true);

		date = new TextField<String>("date", Model.of("")); 
		date.setOutputMarkupId(true);
		// The placeholder tag lets the date field be hidden by setControlVisiblie and shown again
		// in a later Ajax update.
		date.setOutputMarkupPlaceholderTag(true);
		add(date);

		ArrayList<KeyValue> dayOfWeekList = new ArrayList<>();
		// Keys run from "1" to "7" and follow java.time numbering, where DayOfWeek.of(1) is Monday
		// and DayOfWeek.of(7) is Sunday. Labels are narrow names in the component's locale, for
		// example "M" for key "1" in English.
		for (int i = 1; i <= 7; i++) {
			KeyValue<String, String> kv = new KeyValue<>(String.valueOf(i), DayOfWeek.of(i).getDisplayName(TextStyle.NARROW, getLocale()));
			dayOfWeekList.add(kv);
		}
		// The model starts as an empty string and is raw-typed, so it can hold either a selected
		// KeyValue or the plain String passed to setDayOfWeek.
		dayOfWeeks = new DropDownChoice<KeyValue>("dayOfWeek", (Model) Model.of(""), dayOfWeekList);
		add(dayOfWeeks);
	
		saveButton = new AjaxButton("saveButton", Model.of("")) {
			@Override
			public void onSubmit(AjaxRequestTarget target, Form form) {
				onSaveButtonClicked(target);
			}
		};
		// The current RequestCycle turns the theme image reference into a URL, which is written as
		// an inline background-image style; RequestCycle.get() is only available during a request.
		ContextRelativeResourceReference rr = page.getThemeReference("save.png");
		String ref = RequestCycle.get().urlFor(rr, new PageParameters()).toString();
		saveButton.add(new AttributeModifier("style", String.format("background-image: url('%s');" , ref)));
		saveButton.setOutputMarkupId(true);
		add(saveButton);

		saveIcon = new Image("saveIcon", page.getThemeReference("save.png"));


		minusButton = new AjaxButton("minusButton", Model.of("")) {
			@Override
			public void onSubmit(AjaxRequestTarget target, Form forms) {
				onRemoveButtonClicked(target);
			}
		};
		minusButton.setOutputMarkupId(true);
		rr = page.getThemeReference("minus.png");
		// The same URL-to-style steps as for the save button, this time for the minus image.
		ref = RequestCycle.get().urlFor(rr, new PageParameters()).toString();
		minusButton.add(new AttributeModifier("style", String.format("background-image: url('%s');"  , ref)));
		add(minusButton);
		
		removeIcon = new Image("removeIcon", page.getThemeReference("minus.png"));

		startTime = new TextField<String>(PROPERTY_START_TIME, Model.of(""));
		startTime.setOutputMarkupId(true);
		add(startTime);

		endTime = new TextField<String>(PROPERTY_END_TIME, Model.of(""));
		endTime.setOutputMarkupId(true);
		add(endTime);

	}

	/**
	 * コントロールの表示・非表示を設定します。
	 * @param visibility trueなら表示、falseなら非表示を設定します。
	 * @param control コントロールを示す定数値を指定します。
	 */
	public void setControlVisiblie(boolean visibility,int control) 
	{
		// Any other constant, including START_TIME and END_TIME, is ignored.
		switch (control) {
		case DATE:
			date.setVisible(visibility);
			break;
		case DAY_OF_WEEK:
			dayOfWeeks.setVisible(visibility);
			break;
		}
	}

	/** コンポーネントのモデルに値を設定します。
	 * @param value 設定する値
	 * @param control コントロールを示す定数値を指定します。
	 */
	public void setControlValue(String value,int control) 
	{
		// Only the two time fields are handled here; DATE and DAY_OF_WEEK values are ignored, and
		// setDate and setDayOfWeek set those instead.
		switch (control) {
		case START_TIME:
			startTime.setModelObject(value);
			break;
		case END_TIME:
			endTime.setModelObject(value);
			break;
		}
	}
	
	@Override
	public String getTitle() {
		// The title is the sentence that getSentence returns for the key "StartEndTimePicker".
		return getSentence("StartEndTimePicker");
	}

	@Override
	public void initializeMenu() {
	}

	/**
	 * 削除ボタンが押されたときの処理を記述します。
	 *
	 * @param target Ajaxリクエストターゲット
	 */
	public abstract void onRemoveButtonClicked(AjaxRequestTarget target);

	/**
	 * 保存ボタンが押されたときの処理を記述します。
	 *
	 * @param target Ajaxリクエストターゲット
	 */
	public abstract void onSaveButtonClicked(AjaxRequestTarget target);

	/**
	 * 日付入力フォームの文字列を取得します。
	 * @return 日付文字列
	 */
	public String getDate() 
	{
		// Returns the text as typed; this class does no date parsing or checking.
		return date.getModelObject();
	}

	/** 日付を設定します。
	 * 
	 * @param date 日付を表す文字列を渡します。
	 */
	public void setDate(String date)
	{
		this.date.setModelObject(date);
	}

	/**
	 * 曜日選択の値を文字列で取得します。
	 * @return 曜日文字列
	 */
	public String getDayOfWeek() 
	{
		// Calls toString on whatever the model holds. The result is the String from setDayOfWeek,
		// the string form of a chosen KeyValue, or the initial empty string.
		return dayOfWeeks.getModelObject().toString();
	}

	/** 曜日文字列を設定します。
	 * 
	 * @param choice 設定する曜日文字列を渡します。
	 */
	public void setDayOfWeek(String choice)
	{
		dayOfWeeks.setModelObject(choice);
	}

	/** 
	 * 開始時刻入力フォームの文字列を取得します。
	 *
	 * @return 開始時刻の文字列
	 */
	public String getStartTime() {
		// Plain text, not parsed as a time.
		return startTime.getModelObject();
	}

	/** 
	 * 終了時刻入力フォームの文字列を取得します。
	 *
	 * @return 終了時刻の文字列
	 */
	public String getEndTime()
	{
		return endTime.getModelObject();
	}
}
