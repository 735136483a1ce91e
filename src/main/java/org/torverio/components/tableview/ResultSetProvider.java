/*
 * Feeds a Wicket data table from an in-memory list of Records, appended one row at a time from a
 * ResultSet cursor or from Field arrays. Each page request copies the list, sorts the copy with
 * the inner comparator according to the provider's current sort state, and returns the requested
 * slice. The list itself keeps insertion order, which is the order get(index) reads.
 */
package org.torverio.components.tableview;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class ResultSetProvider extends SortableDataProvider<Record, String> {

    private static final long serialVersionUID = 1L;

    class SortableDataProviderComparator implements Comparator<Record>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Record o1, Record o2) {

            int result = 0;
            if(getSort() == null){
                return 0;
            }
            // The sort property is resolved against the Record as a map key, so each model reads
            // that column's cell value.
            PropertyModel<Comparable<String> > model1 = new PropertyModel<>( o1, getSort().getProperty() );
            PropertyModel<Comparable<String> > model2 = new PropertyModel<>( o2, getSort().getProperty() );
            String szModel1 = (String)model1.getObject();
            String szModel2 = (String)model2.getObject();
            
            // A missing value on either side makes the pair compare as equal.
            if(szModel1 == null){
                return 0;
            }
            if(szModel2 == null){
                return 0;
            }
            // 両方が数値なら数値として比較します
            if(isNumber(szModel1) && isNumber(szModel2)){
                // Example: "10" and "9" compare as 10 > 9 here, whereas string order would put
                // "10" first.
                result = Double.valueOf(szModel1).compareTo(Double.valueOf(szModel2));
            }else{
                result = model1.getObject().compareTo( (String)model2.getObject() );
            }

            // A descending sort negates the result of either kind of comparison.
            if (!getSort().isAscending()) {
                result = -result;
            }

            return result;
        }

        /**
         * Accepts an optional minus sign, digits, an optional point and at least one trailing
         * digit: "12", "-3.5" and ".5" pass, while "1.", "+5" and "1e3" do not.
         */
        public boolean isNumber(String num) {
            String regex = "^\\-?[0-9]*\\.?[0-9]+$";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(num);
            return m.find();
        }
    }

    private List<Record> list = new ArrayList<>();

    private SortableDataProviderComparator comparator = new SortableDataProviderComparator();

    public ResultSetProvider() {
        super();
    }

    /**
     * Adds one Record from the cursor's current row; the caller advances the cursor.
     */
    public void select(ResultSet rs) {
        list.add(new Record(rs));
    }

    public void select(Field[] fields) {
        list.add(new Record(fields));
    }

    public void clear() {
        list.clear();
    }

    public Record get(int index) {
        return list.get(index);
    }

    @Override
    public Iterator<Record> iterator(long first, long count) {
        List<Record> newList = new ArrayList(list);
        Collections.sort(newList, comparator);
        return newList.subList((int) first, (int) (first + count)).iterator();
    }

    @Override
    public IModel<Record> model(final Record object) {
        // Returns the very Record instance handed in; nothing is reloaded when the model is read.
        return new AbstractReadOnlyModel<Record>() {

            private static final long serialVersionUID = 1L;

            @Override
            public Record getObject() {
                return object;
            }
        };
    }

    @Override
    public long size() {
        return list.size();
    }
}
