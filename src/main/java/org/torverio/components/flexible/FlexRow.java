/*
 * One FlexTable row: a header label, a plus link showing a theme image, and a ListView that
 * renders the columns list. newFlexColumn appends a FlexColumn to that list, and the ListView adds
 * each column to its own list item at the next render. A click on the plus link goes to the
 * abstract onPlusButtonClicked together with this row. drawContent creates the list and the
 * children, so it must run before any column is added.
 */
package org.torverio.components.flexible;

import java.util.ArrayList;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;

/**
 * 柔軟レイアウトテーブルクラス「FlexTable」の「行」コンポーネントです。<br>
 * 
 */
public abstract class FlexRow extends TorverioContentHolder {


	/**
	 * The value -1 means setRowId has not been called yet.
	 */
	private int rowId = -1;
	private ArrayList<FlexColumn> columns;
	private ListView<FlexColumn> flexColumns;
	private Label flexRowHeader;
	private Image image;
	private AjaxLink flexRowPlusLink;

	public FlexRow(String id, TorverioPage page) {
		super(id, page);
	}

	@Override
	public void drawContent() {
		setOutputMarkupId(true);
		
		flexRowHeader = new Label("flexRowHeader",Model.of("ROW_HEADER"));
		add(flexRowHeader);
		
		flexRowPlusLink = new AjaxLink("flexRowPlusLink") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				onPlusButtonClicked(target,FlexRow.this);
			}
		};
		flexRowPlusLink.setOutputMarkupId(true);
		add(flexRowPlusLink);
		
		columns = new ArrayList<>();
		// The ListView reads the same ArrayList that newFlexColumn and removeFlexColumn change, so
		// those edits show at the next render of this row.
		flexColumns = new ListView<FlexColumn>("flexColumns",columns) {
			@Override
			protected void populateItem(ListItem<FlexColumn> item) {
				FlexColumn column = item.getModelObject();
				// Every column uses the id "flexColumn"; the ids do not clash because each column
				// sits inside its own ListItem.
				item.add(column);
			}
		};
		add(flexColumns);
		
		image = new Image("plus",page.getThemeReference("plus.png"));
		flexRowPlusLink.add(image);
	}


	private String title = "";
	@Override
	public String getTitle() {
		return title;
	}
	@Override
	public void setTitle(String title) {
		this.title = title;
		// setTitle updates both the stored title and the header, while setHeaderText changes only
		// the header, so getTitle and getCaption can differ.
		flexRowHeader.setDefaultModelObject(this.title);
	}

	/**
	 * 内部で新しいFlexColumnインスタンスを確保して返します。
	 * @return 追加されたFlexColumn
	 */
	public FlexColumn newFlexColumn() {
		FlexColumn newColumn = new FlexColumn("flexColumn",page);
		newColumn.setOutputMarkupId(true);
		columns.add(newColumn);
		return newColumn;
	}
	
	/**
	 * カラムを削除します。
	 * @param column 削除するカラム
	 */
	public void removeFlexColumn(FlexColumn column) {
		columns.remove(column);
	}

	/**
	 * 行ヘッダーのテキストを設定します。
	 * @param value 設定する値
	 */
	public void setHeaderText(String value) {
		flexRowHeader.setDefaultModelObject(value);
	}

	/** 
	 * 行単位の追加ボタンを押したときの処理です。
	 * 
	 * @param target Ajaxリクエストターゲット
	 * @param row クリックされたボタンがある「FlexRowクラス」のインスタンスを渡します。
	 */
	public abstract void onPlusButtonClicked(AjaxRequestTarget target,FlexRow row);

	public String getCaption() {
		return flexRowHeader.getDefaultModelObjectAsString();
	}

	public void setRowId(int id) {
		rowId = id;
	}

	public int getRowId() {
		return rowId;
	}

    /**
     * カラムの数を取得します。
     * @return カラム数
     */
    public int getFlexColumnSize() {
        // Counted through the ListView, which reflects the size of the columns list.
        return flexColumns.size();
    }
}
