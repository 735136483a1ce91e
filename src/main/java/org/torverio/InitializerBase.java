/*
 * Abstract base for plugin initializers. It keeps the IJdbcBinder handed in through setJdbcBinder
 * and uses it for JDBC access, table binding, a table-existence check and menu registration.
 * setJdbcBinder also creates the MenuRegister, so it must be called before getJdbc, bindJdbc,
 * isExist or registMenu, which otherwise dereference a null field. The plugin name is the package
 * of the concrete runtime class.
 */
package org.torverio;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.datawrapper.IJdbcBinder;
import org.torverio.datawrapper.Jdbc;
import org.torverio.datawrapper.Table;

/**
 * IInitializerの機能を抽象クラスで代替実装したクラス。
 */
public abstract class InitializerBase implements IInitializer, IMenuRegister{

    protected IJdbcBinder jdbcBinder;
    private MenuRegister menuRegister;
    
    @Override
    public String getPluginName() {
        // This is the package of the concrete subclass, for example "org.torverio" for Initializer.
        return this.getClass().getPackage().getName();
    }
    /**
     * システムで利用しているDBにアクセスするためのjdbcを返す。
     */
    @Override
    public Jdbc getJdbc(){
        return jdbcBinder.getJdbc();
    }
    
    @Override
    public void setJdbcBinder(IJdbcBinder binder){
        jdbcBinder = binder;
        // Setting a new binder also replaces the MenuRegister, so menus always register through
        // the current binder.
        menuRegister = new MenuRegister(jdbcBinder);
    }
    @Override
    public void bindJdbc(Table... tables){
        jdbcBinder.bindJdbc(tables);
    }
    
    /**
     * getTables treats the name as a pattern in which _ and % are wildcards, so the first matching
     * row is compared exactly before returning true. Only that first row is checked. An
     * SQLException is logged and yields false.
     */
    public boolean isExist(String tableName) {
        boolean rvalue = false;
        try (ResultSet rs = getJdbc().getConnection().getMetaData().getTables(null, null, tableName, new String[]{"TABLE"})) {
            if (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                if (name.equals(tableName)) {
                    rvalue = true;
                }
            }

        } catch (SQLException ex) {
            Logger.getLogger(InitializerBase.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }
    
    /**
     * Both overloads forward their arguments unchanged. This one also passes hasMenuImage, which
     * the other omits.
     */
    @Override
    public void registMenu(String MenuId, String MenuCaptionKey
                                        , int ordinal, String contentHolderId
                                        , Class pageClass, int AuthLevel
                                        , int allowUpperLevel, Class targetClass
                                        , Class sectionClass, boolean hasMenuImage) {
        menuRegister.registMenu(MenuId, MenuCaptionKey, ordinal, contentHolderId, pageClass, AuthLevel, allowUpperLevel, targetClass, sectionClass, hasMenuImage);
    }

    @Override
    public void registMenu(String MenuId, String MenuCaptionKey
                                        , int ordinal, String contentHolderId
                                        , Class pageClass, int AuthLevel
                                        , int allowUpperLevel, Class targetClass
                                        , Class sectionClass) {
        menuRegister.registMenu(MenuId, MenuCaptionKey, ordinal, contentHolderId, pageClass, AuthLevel, allowUpperLevel, targetClass, sectionClass);
    }
    
}
