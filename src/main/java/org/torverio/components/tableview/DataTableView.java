/*
 * Fills a TableView from a database Table: bindTable stores the table, and select turns selection
 * conditions into a query string through it, then hands that string to the inherited string-based
 * select, which rebuilds the columns and rows.
 */
package org.torverio.components.tableview;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.TorverioPage;
import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.datawrapper.Condition;
import org.torverio.datawrapper.Table;

/**
 * データベースの内容を対応するデータソースとしてTableViewを管理するクラス。
 * selectメソッドを使い、バインドしたテーブルとセレクション条件からテーブルを構築する。
 */
public abstract class DataTableView extends TableView {

    private Table table;

    public DataTableView(String id, TorverioPage page) {
        super(id, page);
    }

    public void bindTable(Table table) {
        this.table = table;
    }

    /**
     * Needs bindTable first. If building the query fails, the error is logged and the inherited
     * select is never reached, so the displayed data stays as it was.
     */
    public void select(Condition... conditions) {
        try {
            String cmd = table.getSelectSentence(conditions);
            select(cmd);
        } catch (TorverioDatabaseException ex) {
            Logger.getLogger(DataTableView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
