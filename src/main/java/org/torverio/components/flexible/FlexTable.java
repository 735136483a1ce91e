/*
 * Top level of the flexible layout: a caption label and a ListView over internalRow. newFlexRow
 * appends rows to internalRow and clear empties it. A plus click on any row is forwarded to the
 * abstract onRowPlusButtonClicked together with that row. Each row is put into its list item by
 * the overridable populateItem.
 */
package org.torverio.components.flexible;

import java.util.ArrayList;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;

/**
 * 柔軟レイアウトテーブルクラスです。
 * <br>
 * 3層構造で
 * <ul>
 * <li>FlexRow
 * <li><ul>	
 * <li>（0～n）FlexColumn
 * <li>　<ul>
 * <li>　（0～n）Wicketコンポーネントを設置可能
 * </ul>
 * </ul>
 * </ul>
 * のように行と列を追加して運用します。
 * 
 */
public abstract class FlexTable extends TorverioContentHolder {
	

	private Label flexTableCaption;
	protected ArrayList<FlexRow> internalRow;
	private ListView<FlexRow> flexRows;

	public FlexTable(String id, TorverioPage page) {
		super(id, page);
	}

	@Override
	public void drawContent() {
		flexTableCaption = new Label("flexTableCaption", Model.of("Caption"));
		flexTableCaption.setOutputMarkupId(true);
		add(flexTableCaption);

		setOutputMarkupId(true);
		// internalRow is the ListView's own list, so adding rows to it or clearing it changes
		// which rows appear at the next render.
		internalRow = new ArrayList<>();
		flexRows = new ListView<FlexRow>("flexRows",internalRow) {
			@Override
			protected void populateItem(ListItem<FlexRow> item) {
				FlexTable.this.populateItem(item);
			}
		};
		flexRows.setOutputMarkupId(true);
		add(flexRows);
	}

	@Override
	public String getTitle() {
		return this.getClass().getCanonicalName();
	}

	/**
	 * 行のFlexRowをリストのアイテムに追加する処理です。
	 * @param item 行を表すアイテム
	 */
	protected void populateItem(ListItem<FlexRow> item) {
		FlexRow flexRow = item.getModelObject();
		// Every row uses the id "flexRow" and goes inside its own list item, which keeps the ids
		// apart.
		item.add(flexRow);
	}
	
	
	/**
	 * Returns the live list, not a copy, so changes made through it affect rendering.
	 */
	public ArrayList<FlexRow> getRows() {
		return internalRow;
	}

	public FlexRow newFlexRow() {
		// Each new row passes its plus clicks to this table's handler, so a subclass handles
		// clicks from all rows in one method.
		FlexRow rvalue = new FlexRow("flexRow", page) {
			@Override
			public void onPlusButtonClicked(AjaxRequestTarget target, FlexRow row) {
				onRowPlusButtonClicked(target, row);
			}
		};
		internalRow.add(rvalue);
		return rvalue;
	}

	/**
	 * 行をクリアします。
	 */
	public void clear() {
		internalRow.clear();
	}


	/**
	 * 行の追加ボタンが押されたときの処理をさせます。
	 * @param target Ajaxリクエストターゲット
	 * @param row クリックされたボタンがある「FlexRowクラス」のインスタンスを渡します
	 */
	public abstract void onRowPlusButtonClicked(AjaxRequestTarget target,FlexRow row);


	public void setCaption(String value) {
		// Replaces the caption's model value, which starts as "Caption".
		flexTableCaption.setDefaultModelObject(value);
	}
	public String getCaption() {
		return flexTableCaption.getDefaultModelObjectAsString();
	}
}
