/*
 * A search-as-you-type picker made of a caption, an Ajax text field and a TableView of query
 * results. Text changes reach onSearchTextChanged. When auto selection is on, that method asks the
 * subclass for an SQL string through getSelectSentence, runs it in the table and repaints the
 * table. A row picked in the table is stored as the selected record and then handed to the
 * abstract onSelected. drawContent creates every child, so the accessors and the select methods
 * depend on it having run first.
 */
package org.torverio.components;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.components.tableview.Record;
import org.torverio.components.tableview.ResultSetProvider;
import org.torverio.components.tableview.SelectableColumn;
import org.torverio.components.tableview.TableView;

/**
 * 汎用のプルダウン入力補助ページです。
 * <br>
 * フォームにテキストを入力する際の補助となる検索結果のリストを検索条件ごとに表示します。
 * <br>
 * リストには次の 2 種類の選択方法があります。
 * <dl>
 * <dt>自動選択
 * <dd>フィールド値が変更されると即座に onSearchTextChanged() メソッドを呼び出します。
 * <dt>選択
 * <dd>検索結果リストの項目が選択されると onSelected(AjaxRequestTarget target, Record selected) メソッドを呼び出します。
 * </dl>
 */
public abstract class Selecter extends TorverioContentHolder  {

	/**
	 * Isolated(ロック)ステータスで呼び出し中です。
	 */
	public static final int STATUS_LOCKED  = 1;
	/**
	 * Unlocked(アンロック)ステータスで呼び出し中です。
	 */
	public static final int STATUS_UNLOCKED = 0;

	/**
	 * Read by onSearchTextChanged; while it is false, neither typing nor select() changes the
	 * table.
	 */
	private boolean autoSelection = true;
	/**
	 * Only stored and returned through isLocked and setLocked; selectAndLock does not change it.
	 */
	private boolean locked = false;
	
	private Label selecterCaption;

    /** 検索文字列の入力フォームです。*/
    protected AjaxTextField<String> searchTextField;

    /** 検索結果を表示するテーブルです。*/
    private TableView tableView;

    /**
     * コンストラクタです。
     * @param id Wicket component id
     * @param page TorverioPage
     */
    public Selecter(String id, TorverioPage page) {
		super(id, page);
	}

    public boolean isLocked() {
    	return locked;
    }
    
    public void setLocked(boolean status) {
    	locked = status;
    }
    
	@Override
	public void drawContent() {
		// The caption text is getSentence applied to getLabelCaption(), which defaults to
		// getTitle(), so a subclass can change the caption by overriding either one.
		selecterCaption = new Label("selecterCaption", Model.of(getSentence(getLabelCaption())));

		this.add(selecterCaption);

        /* 検索文字列の入力フォームを作成 */
        searchTextField = new AjaxTextField<String>("searchTextField", Model.of("")) {
            @Override
            protected void onChanged(AjaxRequestTarget target) {
                Selecter.this.onSearchTextChanged(target);
            }
        };
        // A markup id is needed so that setSearchText can add the field to an Ajax target and have
        // it repainted.
        searchTextField.setOutputMarkupId(true);
        this.add(searchTextField);

        /* 検索結果を表示するテーブルを作成 */
        tableView = new TableView("tableView", page) {
            // These column hooks forward to this picker's overridable onBeforeCreateColumns and
            // onAfterCreateColumns.
            @Override
            public void beforeCreateColumns(List<IColumn<Record, String>> columns) {
                Selecter.this.onBeforeCreateColumns(columns);
            }
            @Override
            public void afterCreateColumns(List<IColumn<Record, String>> columns) {
                Selecter.this.onAfterCreateColumns(columns);
            }
            @Override
            public void defineSorter(ResultSetProvider provider) {
                // Do nothing in this time
            }
            @Override
            public void initializeMenu() {
            }
            @Override
            public void onRecordSelected(AjaxRequestTarget target, Record selectedRecord) {
                // The row is stored before onSelected runs, so getSelectedRecord already returns
                // it inside the handler.
                Selecter.this.selectedRecord = selectedRecord;
                Selecter.this.onSelected(target, selectedRecord);
            }
        };
        // Lets onSearchTextChanged add the table to the Ajax target for repainting.
        tableView.setOutputMarkupId(true);
        this.add(tableView);
	}

	/** このプルダウンのタイトルにセットする文字列を取得します。 */
	protected String getLabelCaption() {
		return getTitle();
	}

	/** 検索結果リストから項目が選択された時の処理をします。 */
    public abstract void onSelected(AjaxRequestTarget target, Record selected);

    /** 検索実行を実行結果テーブル生成直前に呼び出されます。 */
    protected void onBeforeCreateColumns(List<IColumn<Record, String>> columns) {
        // Adds a selection column to the list the table passes in. A click in this column goes
        // straight to onSelected without storing selectedRecord, unlike a pick through
        // onRecordSelected. A subclass that overrides this method without calling super loses the
        // column.
        SelectableColumn selcol = new SelectableColumn(new Model<>(""), getSentence("選択"), getTableView()) {
            @Override
            public void onSelected(AjaxRequestTarget target, Record selected) {
                Selecter.this.onSelected(target, selected);
            }
        };
        columns.add(selcol);
    }

    /** 検索実行を実行結果テーブル生成直後に呼び出されます。 */
    protected void onAfterCreateColumns(List<IColumn<Record, String>> columns) {
    }

    /** SELECT文を取得します。 */
    protected abstract String getSelectSentence();

    /** 検索文字列が変更された時の処理をします。 */
    private void onSearchTextChanged(AjaxRequestTarget target) {
        if (isAutoSelection()) {
            // The subclass supplies the whole statement; this class adds nothing from the search
            // text itself.
            String sql = getSelectSentence();
            tableView.select(sql);
            // Adding the table to the target makes the browser receive the new result rows in the
            // same Ajax response.
            target.add(tableView);
        }
    }


    /** 検索文字列を取得します。 */
    public String getSearchText() {
        return searchTextField.getModelObject();
    }

    /** 検索結果テーブルを取得します。 */
    protected TableView getTableView() {
        return tableView;
    }

    /** 選択レコードを取得します。 */
    public Record getSelectedRecord() {
        // Null until a row is picked through onRecordSelected or until selectAndLock runs.
        return selectedRecord;
    }

    /** 選択済みのレコードを取得します。*/
    private Record selectedRecord;

    /** 検索文字列を設定します。 */
    public void setSearchText(String value) {
        // Updates only the model; the browser shows the new text after the next render of the
        // field.
        searchTextField.setModelObject(value);
    }

    /** 検索文字列を設定します。 */
    public void setSearchText(String value, AjaxRequestTarget target) {
        setSearchText(value);
        // This works because the field was given a markup id in drawContent.
        target.add(searchTextField);
    }

    @Override
    public void initializeMenu() {
        // Do nothing
    }

    /**
     * 入力された検索文字列をもとにSELECT文を作成し、検索を実行して結果をテーブルに表示します。
     * @param target Ajaxリクエストターゲット
     */
    public void select(AjaxRequestTarget target) {
        // Goes through the same isAutoSelection check as typing, so nothing is queried while auto
        // selection is off.
        onSearchTextChanged(target);
    }

    /**
     * 自動選択機能をON/OFF切り替えします。
     * 自動選択機能を ON にすると、検索文字列が変更されるたびにデータベースに対する検索(SELECT)を実行します。
     * OFF にすると、明示的にselect() メソッドを呼び出すまで SELECT を発行しません。
     * @param autoSelection 自動選択を有効にするときは、true を。無効にするときは、false を指定します。
     */
    public void setAutoSelection(boolean autoSelection) {
        this.autoSelection = autoSelection;
    }

    /**
     * 自動選択が有効であるかどうかを判定します。
     * @return 自動選択が有効のときは true を、そうでないときは false を返します。
     */
    public boolean isAutoSelection() {
        return autoSelection;
    }

	/**
	 * Runs cmd and takes the record at index 0 as the selection. It copies that record's fieldName
	 * value into the search field, then disables the field and hides the table, so the choice can
	 * no longer be changed from the page.
	 */
	public void selectAndLock(String cmd, String fieldName) {
		tableView.select(cmd);
		Record rec = tableView.getRecord(0);
		selectedRecord = rec;
		searchTextField.setModelObject(rec.getField(fieldName));
		searchTextField.setEnabled(false);
		tableView.setVisible(false);
	}

}
