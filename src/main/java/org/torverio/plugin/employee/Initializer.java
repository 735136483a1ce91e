/*
 * Sets up the employee plugin: it reports its version, creates or alters the Employee table, and
 * registers three subMenu entries tying together UserEditor, EmployeeMain and Admin, while merge,
 * remove and menu-removal hooks do nothing.
 */
package org.torverio.plugin.employee;

import org.torverio.InitializerBase;
import org.torverio.admin.Admin;
import org.torverio.admin.users.UserEditor;
import org.torverio.plugin.employee.data.Employee;

public class Initializer extends InitializerBase{

    @Override
    public String getVersion(){
        return "0.0.0";
    }
    
    @Override
    public void initDb(){
        Employee employee = new Employee();
        employee.alterOrCreateTable(this);
    }

    @Override
    public void mergeInitialData(){
    }

    @Override
    public void removeDb(){
        
    }

    @Override
    public void registMenus(){
        // The three entries differ in key, label and class arguments; only the first names
        // EmployeeEditor in the last class position, and the two return entries pass null there.
        registMenu("toEditEmployee","従業員情報",100,"subMenu",UserEditor.class,4,1,EmployeeMain.class,EmployeeEditor.class,false);
        registMenu("EmployeeToAdmin","管理に戻る",100,"subMenu",EmployeeMain.class,4,1,Admin.class,null,false);
        registMenu("EmployeeToUserEdit","ユーザー編集に戻る",100,"subMenu",EmployeeMain.class,4,1,UserEditor.class,null,false);
    }

    @Override
    public void removeMenus(){
    }
    
}
