/*
 * Answers a JSON query request. It reads table, fields, apikey and an optional where string, and
 * turns them into one parameterized select over quoted upper-case identifiers. Each row comes back
 * numbered from 1, with its fields as strings. A missing required parameter, a bad key or an SQL
 * error yields error JSON instead. It relies on Request for parameter access, key checks, escaping
 * and sending.
 */
package org.torverio.json;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.request.http.WebResponse;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 *    SQLクエリの実行結果をJSONの形で返却する
 */
public class QueryResult extends Request {

    public QueryResult(PageParameters parameters) {
        super(parameters);

    }

    @Override
    public void onRecieved(RequestParameters requestParams) {
        String table = getParameter("table");
        String fieldorder = getParameter("fields");
        String apiKey = getParameter("apikey");
        String where = getNullableParameter("where");
        
        // getNullableParameter gives an empty string for an absent where, so this test turns on
        // paramOk, which is false once table, fields or apikey was missing or empty.
        if(paramOk && where!=null){
            if (!checkApikey(apiKey)) {
                putJson(getErrorMessage("MISSING API KEY."));
                return;
            }
            
            // whereは「列名 = 値」をandでつないだ形。値は引用符で囲んでもよく、パラメータとして渡す
            List<String> values = new ArrayList<>();
            String condition = "";
            // Example: title='It''s' AND age=3 gives values It's and 3 and the condition where
            // "TITLE" = ? and "AGE" = ?; an empty where gives neither.
            for (String term : where.isEmpty() ? new String[0] : where.split("(?i)\\s+and\\s+")) {
                String[] pair = term.split("=", 2);
                String value = pair.length > 1 ? pair[1].trim() : "";
                // A value wrapped in single quotes loses them and has doubled quotes collapsed;
                // any other value is kept as trimmed.
                values.add(value.matches("'.*'") ? value.substring(1, value.length() - 1).replace("''", "'") : value);
                condition += (condition.isEmpty() ? " where " : " and ") + quote(pair[0]) + " = ?";
            }
            String[] fields = fieldorder.split(",");
            String columns = "";
            for (String field : fields) {
                columns += (columns.isEmpty() ? "" : ", ") + quote(field);
            }
        
        String cmd = "select %s from %s %s";
        cmd = String.format(cmd, columns, quote(table), condition);

        String jsonResult = "";


            // Values are bound as strings in the order their terms appeared, matching the ? marks.
            try (PreparedStatement statement = getJdbc().getConnection().prepareStatement(cmd)) {
                for (int i = 0; i < values.size(); i++) {
                    statement.setString(i + 1, values.get(i));
                }
                ResultSet rs = statement.executeQuery();
                int order=1;
                while(rs.next()){
                    String row="";
                    for(String field:fields){
                        field=field.trim();
                        // Each column is read by its trimmed requested name, and both name and
                        // value go through escape, so a null value becomes the text null.
                        row+="\""+escape(field)+"\":\""+escape(rs.getString(field))+"\", ";
                    }
                    row=row.trim();
                    // Drops the trailing comma left by the last field, turning "ID":"5", into
                    // "ID":"5".
                    row=row.substring(0, row.length()-1);
                    row="\""+order+"\":{"+row+"}, \n";
                    jsonResult+=row;
                    order++;
                }
                //末尾のカンマを取り除く
                jsonResult=jsonResult.trim();
                // With no rows the body stays empty, giving DATA as an empty object.
                if(jsonResult.length()>1)
                    jsonResult=jsonResult.substring(0, jsonResult.length()-1);
                jsonResult="{\n"+jsonResult+"\n}";
                jsonResult="{\"STATUS\":\"SUCCESS\",\"DATA\":"+jsonResult+"\n}";

            } catch (SQLException ex) {
                Logger.getLogger(QueryResult.class.getName()).log(Level.SEVERE, null, ex);
                jsonResult = getErrorMessage("SQL FAILED");
            }
        
        
        putJson(jsonResult);
        
        }else{
            putJson(getErrorMessage("SQL FAILED"));
        }
    }

    /**
     * 表名・列名を大文字の引用符付き識別子にする
     */
    private static String quote(String name) {
        // Trims, upper-cases and doubles embedded quotes: " users " becomes "USERS".
        return "\"" + name.trim().toUpperCase().replace("\"", "\"\"") + "\"";
    }

    @Override
    protected void configureResponse(WebResponse response) {
        response.setContentType("application/json");
        super.configureResponse(response);
    }

}
