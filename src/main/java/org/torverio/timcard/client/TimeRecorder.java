/*
 * Clock-in panel. When the card reader passes in a card id, it inserts a local row with that card,
 * the configured shop, the current time, the normal check type and unsynced status, then shows the
 * time it recorded. The Monitor sends unsynced rows to the server later. bindSignalLabel hands the
 * top label to the reader, and onVisible resets the prompt below it.
 */
package org.torverio.timcard.client;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.torverio.datawrapper.IJdbcSupplier;
import org.torverio.timcard.client.data.Attributes;
import org.torverio.timcard.client.data.TimeRecordAtClient;

/**
 * 打刻記録パネル。カードがタッチされると、その打刻を未送信の記録として保存します。<br>
 * 保存した記録はMonitorがサーバーへ送ります。
 */
public class TimeRecorder extends javax.swing.JPanel implements ICardReaderProcedure {

    private TimeCardClient parentForm;
    private CardReader cardReader;
    private IJdbcSupplier supplier;

    public TimeRecorder() {
        setBackground(new java.awt.Color(0, 102, 153));
        setLayout(new java.awt.BorderLayout());
        signal = new javax.swing.JLabel("処理中", new javax.swing.ImageIcon(getClass().getResource("/red.png")), javax.swing.SwingConstants.LEFT);
        signal.setFont(new java.awt.Font("MS UI Gothic", 0, 24)); // NOI18N
        signal.setForeground(java.awt.Color.WHITE);
        add(signal, java.awt.BorderLayout.PAGE_START);
        message = new javax.swing.JLabel("", javax.swing.SwingConstants.CENTER);
        message.setFont(new java.awt.Font("MS UI Gothic", 0, 36)); // NOI18N
        message.setForeground(java.awt.Color.WHITE);
        add(message, java.awt.BorderLayout.CENTER);
        // Sets the first prompt, the same text that onVisible restores later.
        onVisible();
    }

    public javax.swing.JLabel getSignal() {
        return signal;
    }

    public void setParentForm(TimeCardClient form) {
        parentForm = form;
    }

    public void onVisible() {
        message.setText("カードをタッチしてください。");
    }

    @Override
    public void bindSignalLabel() {
        cardReader.setSignal(signal);
    }

    /**
     * 読み取ったカードIDの打刻を、設定された店舗の未送信の記録として保存します。
     */
    @Override
    public void doProcess(String cardId) {
        Attributes attributes = new Attributes();
        attributes.setJdbcSupplier(supplier);
        // Captured once, so the stored time and the time in the message are the same instant.
        LocalDateTime now = LocalDateTime.now();
        TimeRecordAtClient timerecord = new TimeRecordAtClient();
        timerecord.setJdbcSupplier(supplier);
        timerecord.ScardId.setValue(cardId);
        String shopId = attributes.getAttributeValue(Attributes.KEY_SHOP_ID);
        // Without a shop set, the row keeps the column's default of -1.
        if (shopId.length() > 0) {
            // The stored shop id text is parsed as an integer; for example, "12" gives 12.
            timerecord.OrganizationId.setValue(Integer.valueOf(shopId));
        }
        timerecord.CheckDateTime.setValue(Timestamp.valueOf(now));
        timerecord.CheckType.setValue(TimeRecordAtClient.CHECKTYPE_NORMAL);
        // The Monitor selects rows by this status, so its next pass picks this one up.
        timerecord.Status.setValue(TimeRecordAtClient.STATUS_UNSYNCED);
        timerecord.insert();
        // Shows hours and minutes, for example 09:05, and only after the insert has returned.
        message.setText(now.format(DateTimeFormatter.ofPattern("HH:mm")) + " 打刻しました。");
    }

    @Override
    public void setCardReader(CardReader reader) {
        cardReader = reader;
    }

    @Override
    public void setJdbcSupplier(IJdbcSupplier supplier) {
        this.supplier = supplier;
    }

    private javax.swing.JLabel signal;
    private javax.swing.JLabel message;
}
