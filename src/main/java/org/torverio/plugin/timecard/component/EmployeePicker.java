/*
 * Lets the user search employees by part of their name and pick one from a clickable list.
 * drawContent builds the search box, a list container and a ListView bound to employeeList. A
 * change event on the box runs loadEmployeeList, which refills that same list from the EMPLOYEE
 * table and re-renders the container. Clicking a name hands its EmployeeInfo to the subclass
 * through onEmployeePickerSelected. getEmployeeIdByUserId looks up one employee by user id and
 * puts the name into the search box. drawContent must run before either method, because both use
 * the fields it creates.
 */
package org.torverio.plugin.timecard.component;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;

public abstract class EmployeePicker extends TorverioContentHolder{
    private WebMarkupContainer employeeListViewContainer;
    private TextField<String> searchName;
    private ArrayList<EmployeeInfo> employeeList;
    private ListView<EmployeeInfo> employeeListView;
    public EmployeePicker(String id, TorverioPage page) {
        super(id,page);
    }
    @Override
    public void drawContent() {
        this.employeeList = new ArrayList<>();
        searchName = new TextField<>("searchName", Model.of(""));
        // The change event fires when the edited text is sent, so each new keyword reloads the
        // list by AJAX.
        searchName.add(new AjaxFormComponentUpdatingBehavior("change") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                loadEmployeeList(target);
            }
        });
        add(searchName);
        employeeListViewContainer = new WebMarkupContainer("employeeListViewContainer");
        // Needs a markup id so that target.add in loadEmployeeList can re-render it, and the
        // ListView is redrawn as its child.
        employeeListViewContainer.setOutputMarkupId(true);
        add(employeeListViewContainer);
        // The ListView holds this employeeList instance itself, so loadEmployeeList clears and
        // refills it in place. Assigning a new list to the field would not change what the view
        // shows.
        employeeListView = new ListView<EmployeeInfo>("employeeListView",employeeList) {
            @Override
            protected void populateItem(ListItem<EmployeeInfo> item) {
                EmployeeInfo info =item.getModelObject();
                AjaxLink employeeLink = new AjaxLink("employeeLink") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // info is captured for each item, so each link reports the employee of its
                        // own row.
                        onEmployeePickerSelected(target, info);
                    }
                };
                item.add(employeeLink);
                String caption = info.getEmployeeName();
                Label ename = new Label("employeeName",Model.of(caption));
                employeeLink.add(ename);
            }
        }; 
        employeeListView.setOutputMarkupId(true);
        employeeListViewContainer.add(employeeListView);
    }
    @Override
    public String getTitle() {
        return getSentence("従業者選択");
    }
    @Override
    public void initializeMenu() {
    }
    public abstract void onEmployeePickerSelected(AjaxRequestTarget target, EmployeeInfo info);
    
    public void loadEmployeeList(AjaxRequestTarget target){
        employeeList.clear();
        // In the format string %% becomes a literal %, so a keyword of tan yields like '%tan%',
        // which matches names containing it anywhere.
        String cmd = "select EMPLOYEE_ID, EMPLOYEE_NAME from EMPLOYEE where EMPLOYEE_NAME like '%%%s%%'";
        String keyword = searchName.getModelObject();
        // 文字列リテラル内の引用符をエスケープする
        cmd = String.format(cmd, keyword == null ? null : keyword.replace("'", "''"));
        ResultSet rs = getDataController().select(cmd);
        // The list was cleared above, so when no ResultSet comes back the view is re-rendered
        // empty. A null keyword is formatted as the text null.
        if(rs!=null){
            try {
                while(rs.next()){
                    EmployeeInfo einfo = new EmployeeInfo();
                    einfo.setEmployeeId(rs.getInt("EMPLOYEE_ID"));
                    einfo.setEmployeeName(rs.getString("EMPLOYEE_NAME"));
                    employeeList.add(einfo);
                }
            } catch (SQLException ex) {
                Logger.getLogger(EmployeePicker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Repainting the container is what makes the refilled list appear in the browser.
        target.add(employeeListViewContainer);
    }
    /**
     * ユーザーIDから従業者IDとデータを得る。
     */
    public String getEmployeeIdByUserId(String uid){
        // Stays -1 when no employee has this user id or when the query fails.
        String rvalue = "-1";
        String cmd ="Select EMPLOYEE_ID , EMPLOYEE_NAME from EMPLOYEE where USER_ID = %s ";
        // 文字列リテラルとして埋め込み、引用符をエスケープする
        cmd = String.format(cmd, uid == null ? null : "'" + uid.replace("'", "''") + "'");
        // A null uid is formatted unquoted as null, and USER_ID = null is never true in SQL, so
        // that case returns -1.
        ResultSet rs = getDataController().select(cmd);
        try {
            if(rs.next()){
                rvalue = rs.getString("EMPLOYEE_ID");
                String empName = rs.getString("EMPLOYEE_NAME");
                // As a side effect the found name becomes the search box text, but the list itself
                // is not reloaded here.
                searchName.setModelObject(empName);
            }
        } catch (SQLException ex) {
            Logger.getLogger(EmployeePicker.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }
    /**
     * As a non-static inner class, each instance keeps a reference to its EmployeePicker, which is
     * serialized along with it. The default id -1 stands until setEmployeeId runs.
     */
    public class EmployeeInfo implements Serializable{
        int employeeId = -1;
        String employeeName = "";
        public void setEmployeeId(int id){
            this.employeeId = id;
        }
        public int getEmployeeId(){
            return employeeId;
        }
        public void setEmployeeName(String name){
            this.employeeName = name;
        }
        public String getEmployeeName(){
            return employeeName;
        }
    }
}
