/*
 * Lets a user type part of a name, lists the matching employees as links, and hands the clicked
 * one to the subclass through onEmployeePickerSelected. drawContent must run first, since it
 * creates the Employee wrapper, the result list, the search field and the list view that the other
 * methods use. A change in the search field runs loadEmployeeList, which refills the shared list
 * behind the ListView and redraws its container. getEmployeeIdByUserId looks up an employee by
 * user id and also writes the found name into the search field.
 */
package org.torverio.plugin.employee;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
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
import org.torverio.components.Selecter;
import org.torverio.plugin.employee.data.Employee;

public abstract class EmployeePicker extends TorverioContentHolder{
    private WebMarkupContainer employeeListViewContainer;
    private TextField<String> searchName;
    /**
     * This same list object is handed to the ListView, so it is cleared and refilled in place;
     * assigning a new list would leave the view showing the old one.
     */
    private ArrayList<EmployeeInfo> employeeList;
    private ListView<EmployeeInfo> employeeListView;
    private Selecter employeePicker;
    private Employee employee;
    
    public EmployeePicker(String id,TorverioPage page){
        super(id,page);
    }
    
    @Override
    public void drawContent(){
        employee = new Employee();
        page.bindJdbc(employee);
        employeeList = new ArrayList<EmployeeInfo>();
        searchName = new TextField<String>("searchName",Model.of(""));
        searchName.add(new AjaxFormComponentUpdatingBehavior("change") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                loadEmployeeList(target);
            }
        });
        add(searchName);
        employeeListViewContainer = new WebMarkupContainer("employeeListViewContainer");
        // Given a markup id because loadEmployeeList adds this container to the Ajax target; the
        // ListView inside is redrawn through it.
        employeeListViewContainer.setOutputMarkupId(true);
        add(employeeListViewContainer);
        
        employeeListView = new ListView<EmployeeInfo>("employeeListView",employeeList) {
            @Override
            protected void populateItem(ListItem<EmployeeInfo> item) {
                // Captured as final so the link's click handler passes this row's employee to the
                // subclass.
                final EmployeeInfo info=item.getModelObject();
                AjaxLink employeeLink = new AjaxLink("employeeLink") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        onEmployeePickerSelected(target, info);
                    }
                };
                item.add(employeeLink);
                String caption = info.getEmployeeName();
                Label ename = new Label("employeeName", Model.of(caption));
                employeeLink.add(ename);
                
            }
        };
        employeeListView.setOutputMarkupId(true);
        employeeListViewContainer.add(employeeListView);  
    }
    
    @Override
    public String getTitle(){
        return getSentence("従業者選択");
    }

    @Override
    public void initializeMenu(){
        
    }
    
    /**
     * Called with the clicked row's id and name; the subclass decides what picking an employee
     * does.
     */
    abstract public void onEmployeePickerSelected(AjaxRequestTarget target,EmployeeInfo employeeInfo);

    public void loadEmployeeList(AjaxRequestTarget target){
        employeeList.clear();
        // A null model becomes "", so the pattern is "%%" and every non-null employee name
        // matches.
        String search = Objects.toString(searchName.getModelObject(), "");
        employee.unselectAllColumn();
        try(ResultSet rs = employee.select(employee.EmployeeId.setSelectable(true),
                employee.EmployeeName.like("%" + search + "%").setSelectable(true))){
            // When no result set comes back, the list stays empty after the clear above.
            if(rs != null){
                while (rs.next()) {
                    EmployeeInfo einfo = new EmployeeInfo();
                    einfo.setEmployeeId(employee.EmployeeId.of(rs));
                    einfo.setEmployeeName(employee.EmployeeName.of(rs));
                    employeeList.add(einfo);
                }
            }
        }catch(SQLException ex){
            Logger.getLogger(EmployeePicker.class.getName()).log(Level.SEVERE,null,ex);
        }
        // The container is redrawn even after an SQLException, showing whatever was added before
        // the failure.
        target.add(employeeListViewContainer);
    }
    
    //ユーザーIDで従業者を検索
    public String getEmployeeIdByUserId(String uid){
        // Stays "-1" when no employee has this user id or the query fails, the same value as
        // EmployeeInfo's default id.
        String rvalue = "-1";
        //要求されたユーザーID に紐づくレコードがdbにあるかを調べる
        employee.unselectAllColumn();
        try(ResultSet rs = employee.select(employee.EmployeeId.setSelectable(true),
                employee.EmployeeName.setSelectable(true),
                employee.UserId.sameValueOf(uid))){
            // Only the first matching row is read; any further rows are ignored.
            if(rs.next()){
                rvalue=String.valueOf(employee.EmployeeId.of(rs));
                String empName = employee.EmployeeName.of(rs);
                // Puts the found name in the search field but does not reload the list; that
                // happens on the next change event or loadEmployeeList call.
                searchName.setModelObject(empName);
            }
                
            
        }catch(SQLException ex){
            Logger.getLogger(EmployeePicker.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }
    /**
     * Serializable so the rows can be held in the Wicket list model between requests; defaults are
     * id -1 and an empty name.
     */
    public class EmployeeInfo implements Serializable{
        int employeeId = -1;
        String employeeName = "";

        public void setEmployeeId(int id){
            employeeId = id;
        }
        public int getEmployeeId(){
            return employeeId;
        }
        public void setEmployeeName(String name){
            employeeName = name;
        }
        public String getEmployeeName(){
            return employeeName;
        }
    }

}
