/*
 * Keeps kiosk settings as key/value rows, with the key as primary key. Reads return the value of
 * the first row that matches the key. If no row matches, or the query throws an SQLException
 * (which is logged), reads return an empty string. Writes pass the key and value columns to the
 * inherited merge.
 */
package org.torverio.timcard.client.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

/**
 * 属性定義に関するテーブル(KIOSK)
 */
public class Attributes extends Table {

    /**
     * 属性キー
     */
    public static final String KEY_URL = "url";
    public static final String KEY_API = "api";
    public static final String KEY_SHOP_ID = "shopid";
    public static final String KEY_SHOP_NAME = "shopName";
    public static final String KEY_NFCPY_PATH = "nfcpy_path";

    public Column<String> AttributeKey;
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;
    public ShortFlagZero Disable;
    public Column<String> AttributeValue;

    @Override
    public void defineColumns() {
        // The non-null primary key allows at most one row per key, up to 128 characters, so
        // reading only the first result row is enough.
        AttributeKey.setAllowNull(false).setPrimaryKey(true).setLength(128);
        AttributeValue.setAllowNull(false).setLength(1024);
    }

    /**
     * 属性キーに対応する属性値を取得します
     * @param attributeKey 属性キー
     * @return 属性値(見つからない場合は空文字)
     */
    public String getAttributeValue(String attributeKey) {
        // The empty default covers both a missing key and a failed query, so a caller cannot tell
        // them apart.
        String rvalue = "";
        try {
            ResultSet rs = select(AttributeKey.sameValueOf(attributeKey));
            if(rs.next()) {
                rvalue = rs.getString(AttributeValue.getName());
            }
        } catch (SQLException ex) {
            Logger.getLogger(Attributes.class.getName()).log(Level.SEVERE, null, ex);
        }

        return rvalue;
    }

    /**
     * 属性キーに対応する属性値を設定します
     * @param attributeKey 属性キー
     * @param attributeValue 属性値
     */
    public void setAttributeValue(String attributeKey, String attributeValue) {
        merge(AttributeKey.setValue(attributeKey), AttributeValue.setValue(attributeValue));
    }

}
