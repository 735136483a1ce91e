/*
 * Shows the rows of an SQL query in a paged Wicket DefaultDataTable. drawContent must run first:
 * it creates the provider, the column list and the table. select(String) then clears both, lets
 * subclasses add leading columns, adds a property column for each result column, lets subclasses
 * adjust columns and set sorting, and finally loads every row into the provider. The current row
 * selection is kept in a field that selection columns set.
 */
package org.torverio.components.tableview;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;

public abstract class TableView extends TorverioContentHolder {

    private static final long serialVersionUID = 1L;

    protected Record selected;

    protected ResultSetProvider resultSetProvider;

    protected List<IColumn<Record, String>> columns;

    protected DefaultDataTable<Record, String> table;

    public TableView(String id, TorverioPage page) {
        super(id, page);
    }

    /**
     * Builds the label from the NAME and NAME2 fields of the selected row, or a translated notice
     * when nothing is selected.
     */
    public String getSelectedContactLabel() {
        if (selected == null) {
            return getSentence("レコードがありません.");
        }
        return selected.getField("NAME") + " " + selected.getField("NAME2");
    }

    public void setSelected(Record selected) {
        this.selected = selected;
    }

    @Override
    public void drawContent() {
        setOutputMarkupId(true);
        add(new FeedbackPanel("feedback"));
        resultSetProvider = new ResultSetProvider();
        columns = new ArrayList<>();
        // Pages show 30 rows until setItemsPerPage changes it; later calls to select refill this
        // same column list and provider rather than creating new ones.
        table = new DefaultDataTable<Record, String>("datatable", columns, resultSetProvider, 30);
        add(table);
    }

    /**
     * 表示するレコード数を変更します。
     *
     * @param recordCount
     */
    public void setItemsPerPage(long recordCount) {
        table.setItemsPerPage(recordCount);
    }

    /**
     * 指定した行のレコードを取得します。
     *
     * @param index
     * @return
     */
    public Record getRecord(int index) {
        // The index follows the order in which rows were loaded, not the sorted order shown on
        // screen.
        return resultSetProvider.get(index);
    }

    /**
     * カラムを設定する前に実行する処理
     *
     * @param columns
     */
    public abstract void beforeCreateColumns(List<IColumn<Record, String>> columns);
    
    /**
     * カラムを設定した後に実行する処理
     * ここではカラム名やアクション時のハンドラメソッドを設定する
     * @param columns
     */
    public abstract void afterCreateColumns(List<IColumn<Record, String>> columns);

    /**
     * ResultSetProviderにsorterをセットします。
     *
     * @param resultSetProvider
     */
    public abstract void defineSorter(ResultSetProvider resultSetProvider);

    /**
     * カラムを定義したのち、そのリストをかえします。
     *
     * @return
     */
    public List<IColumn<Record, String>> getColumns() {
        return columns;
    }

    /**
     * データをクリアします
     */
    public void clear() {
        // Empties both rows and columns, so the table shows nothing until select rebuilds them.
        resultSetProvider.clear();
        columns.clear();
    }

    /**
     * レコードを追加します。
     *
     * @param cmd
     */
    public void select(String cmd) {
        clear();

        // beforeCreateColumns always sees an empty list, and both hooks run before any row is
        // read.
        beforeCreateColumns(columns);

        // The ResultSet is closed when the block ends; a SQLException is logged, keeping whatever
        // columns and rows were added up to that point.
        try (ResultSet rs = getDataController().select(cmd)) {

            ResultSetMetaData rsmeta = rs.getMetaData();
            for (int i = 1; i <= rsmeta.getColumnCount(); i++) {
                String colName = rsmeta.getColumnLabel(i);
                // The column label serves as caption key, property and sort key alike, matching
                // the key under which Record stores each cell.
                String colCaption = getSentence(colName);
                PropertyColumn procol = new PropertyColumn(new Model(colCaption), colName, colName);
                columns.add(procol);
            }

            afterCreateColumns(columns);
            
            defineSorter(resultSetProvider);

            while (rs.next()) {
                resultSetProvider.select(rs);
            }
        } catch (SQLException ex) {
            Logger.getLogger(TableView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public String getTitle() {
        return getSentence("Datatable Test.");
    }

    public abstract void onRecordSelected(AjaxRequestTarget target, Record record);
}
