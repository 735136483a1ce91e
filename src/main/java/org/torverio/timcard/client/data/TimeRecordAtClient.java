/*
 * Holds the attendance records taken at this kiosk, one row per card check, each with its own
 * incremental key. A row ties a card ID to a check time, a check type and a sync status. New rows
 * start as STATUS_UNSYNCED through the column default. The STATUS constants name the later states
 * a row can be set to.
 */
package org.torverio.timcard.client.data;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.MD5Column;
import org.torverio.datawrapper.Table;
import org.torverio.plugin.employee.data.Employee;

/**
 * 当KIOSKにカード登録されている従業員の勤怠情報テーブル
 */
public class TimeRecordAtClient extends Table {
    public IncrementalKey TimeRecordAtClientId;
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;

    public Column<String> ScardId;
    public Column<String> AuthorCardId;
    public Column<Integer> OrganizationId;
    public CurrentTimestamp CheckDateTime;
    public Column<Short> CheckType;
    public Column<Short> Status;
    public MD5Column MessageKey;

    /**
     * Status values -1 to 2; only STATUS_UNSYNCED (1) is applied automatically, as the column
     * default.
     */
    final public static short STATUS_DISPOSED = -1;  // 未送信かつ破棄されたデータ
    final public static short STATUS_SYNCED = 0;     // 同期済みのデータ
    final public static short STATUS_UNSYNCED = 1;   // 未送信のデータ
    final public static short STATUS_PRESYNC = 2;    // 同期開始済みのデータ

    /**
     * Only these two check-type values are defined here: 3 for overnight and -1 for no
     * determination.
     */
    final public static short CHECKTYPE_OVERNIGHT = 3;  // 日またぎ

    final public static short CHECKTYPE_NORMAL = -1;    // 判定なし
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public void defineColumns() {
        Employee employee = new Employee();
        // The card ID is required, linked to EmployeeAtClient, and sized like Employee's card ID.
        ScardId.addRelationWith(EmployeeAtClient.class).setAllowNull(false).setLength(employee.ScardId.getLength());
        AuthorCardId.setLength(employee.ScardId.getLength());
        // Rows saved without an organization get -1.
        OrganizationId.setAllowNull(false).setDefault("-1");

        // The check time is required and is marked for inclusion in the MD5 calculation.
        CheckDateTime.setAllowNull(false).setInculdeMd5(true);
        // New rows default to CHECKTYPE_NORMAL (-1), no determination.
        CheckType.setAllowNull(false).setDefault(String.valueOf(CHECKTYPE_NORMAL));
        // Building the default from the constant keeps it in step if the constant's value changes.
        Status.setAllowNull(false).setDefault(String.valueOf(STATUS_UNSYNCED));
        MessageKey.setAllowNull(false);
    }
}
