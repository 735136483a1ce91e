/*
 * Wraps a generic Selecter for choosing one employee, optionally limited to an organization set by
 * the caller. The selector's query is built on each search from the current search text and
 * currentOrganizationId. When a row is chosen, its EmployeeId is parsed into selectedEmployeeId
 * and then onEmployeeSelected is called. drawContent must run before setAutoSelection,
 * isAutoSelection, setSearchText or getEmployeeIdByUserId, since they use the selector and wrapper
 * it creates.
 */
package org.torverio.plugin.employee;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.components.Selecter;
import org.torverio.components.tableview.Record;
import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.plugin.employee.data.Employee;

public abstract class EmployeeSelecter extends TorverioContentHolder{
    /**
     * Shared sentinel: as an organization id it means no organization filter, and as a selected id
     * it means nothing has been chosen yet.
     */
    public static final int INITIAL_ID=-1;

    private Selecter employeeSelecter;
    
    private int currentOrganizationId = INITIAL_ID;
    private int selectedEmployeeId = INITIAL_ID;
    Employee employee;
    
    public EmployeeSelecter(String id, TorverioPage page){
        super(id, page);
    }
    
    public void setOrganizationId(int id){
        this.currentOrganizationId = id;
    }
    
    
    public int getSelectedEmployeeId(){
        return selectedEmployeeId;
    }
    
    @Override
    public void drawContent(){
        employee = new Employee();
        page.bindJdbc(employee);
        
        employeeSelecter = new Selecter("employeeSelecter", page){
            
            @Override
            public String getTitle(){
                return getSentence("従業者選択");
            }

            @Override
            public void onSelected(AjaxRequestTarget target, Record record){
                // The record field comes back as a string and must hold an integer for
                // Integer.valueOf to parse.
                selectedEmployeeId = Integer.valueOf(record.getField(employee.EmployeeId));
                // The id is stored before the callback, so getSelectedEmployeeId already returns
                // the new value inside onEmployeeSelected.
                onEmployeeSelected(target, record);
            }
            
            @Override
            protected String getSelectSentence(){
                String search = getSearchText();
                String rvalue="";
                try{
                    employee.unselectAllColumn();
                    // For example, after setOrganizationId(5) the else branch adds OrganizationId
                    // = 5, while -1 leaves the search open to every organization.
                    if(currentOrganizationId==INITIAL_ID){
                        rvalue=employee.getSelectSentence(employee.EmployeeId.setSelectable(true), 
                                employee.EmployeeName.like("%" + search + "%").setSelectable(true));
                    }else{
                        rvalue=employee.getSelectSentence(employee.EmployeeId.setSelectable(true), 
                                employee.EmployeeName.like("%" + search + "%").setSelectable(true),
                                employee.OrganizationId.sameValueOf(currentOrganizationId));
                    }
                    
                }catch(TorverioDatabaseException ex){
                    // The empty string is returned as the statement when building it fails.
                    Logger.getLogger(EmployeeSelecter.class.getName()).log(Level.SEVERE,null,ex);
                }
                
                return rvalue;
            }
        
        };
        
        add(employeeSelecter);
    }

    
    
    public abstract void onEmployeeSelected(AjaxRequestTarget target, Record record);
    
    public void setAutoSelection(boolean selection){
        employeeSelecter.setAutoSelection(selection);
    }
    

    public boolean isAutoSelection(){
        return employeeSelecter.isAutoSelection();
    }

    public void setSearchText(String searchText){
        employeeSelecter.setSearchText(searchText);
    }
    
    
    /**
     * 
     * @param uid UserId
     * @return 従業者ID（該当なしの場合は "-1"）
     */
    public String getEmployeeIdByUserId(String uid){
        // "-1" is kept when no employee is linked to the user id or the query throws.
        String rvalue = "-1";
        employee.unselectAllColumn();
        //要求されたユーザーID に紐づくレコードがdbにあるかを調べる
        try(ResultSet rs=employee.select(employee.EmployeeId.setSelectable(true), 
                employee.EmployeeName.setSelectable(true),
                employee.UserId.sameValueOf(uid))){
            if(rs.next()){
                rvalue =String.valueOf(employee.EmployeeId.of(rs));
                String eName = employee.EmployeeName.of(rs);
                // The found name is shown in the selector's search box; the first matching row
                // wins.
                setSearchText(eName);
            }
        }catch(SQLException ex){
            Logger.getLogger(EmployeeSelecter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }
    
}
