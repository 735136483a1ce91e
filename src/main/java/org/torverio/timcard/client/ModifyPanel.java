/*
 * Lets an employee's past clock records be added, corrected or withdrawn once two ID cards have
 * been tapped: first the employee's, then a different approver's. Card taps arrive through
 * doProcess, which moves step between the two card stages and fills userCardId and authorCardId.
 * showRecordsOf lists the employee's records for a date in the table, and the selection listener
 * keeps the chosen row's ID and time. The send button runs one of addTimeRecord, modifyTimeRecord
 * or removeTimeRecord, which call the server first and then write the outcome to the local
 * TimeRecordAtClient table. The communicator, container, JDBC supplier, card reader, parent form
 * and orgId must all be set before the panel is shown, and onVisible clears the state each time it
 * is.
 */
package org.torverio.timcard.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.datawrapper.IJdbcSupplier;
import org.torverio.timcard.client.data.TimeRecordAtClient;

/**
 * 過去の出退勤記録を修正するパネルクラス。<br>
 * 修正対象者のカードがタッチされると修正対象者のカードIDを記録し、続いて承認者のカードがタッチされると承認者のカードIDを記録します。<br>
 * 選択した日付の打刻記録は表の形で示され、表から既存の記録を選択できます。<br>
 * 追加/修正/削除のいずれかと時刻(および翌日扱いかどうか)を選択したのち、登録ボタンを押すことで
 * その情報がサーバーに送られ、ローカルの記録にも反映されます。
 *
 */
public class ModifyPanel extends javax.swing.JPanel implements ICardReaderProcedure {

    /**
     * Parses JSON replies, reports whether the server is reachable and sends the add, modify and
     * remove requests; user lookups and record listings instead go through cContainer's
     * communicator.
     */
    private Communicator comunicator;

    /**
     * 現在選択されている打刻記録の時刻を表します。空文字のとき未選択。
     */
    private String selectedRecordTime = "";

    /**
     * Used only by onVisible, to switch back to the time recorder when the server cannot be
     * reached.
     */
    private TimeCardClient parentForm;

    /**
     * Must be set before onVisible runs, because a failed connection check calls toTimeRecorder on
     * this form.
     */
    public void setParentForm(TimeCardClient form) {
        parentForm = form;
    }

    /**
     * @return the orgId
     */
    public String getOrgId() {
        return orgId;
    }

    /**
     * @param orgId the orgId to set
     */
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * 現在選択されている打刻記録のIDを表します。空文字のとき未選択。
     */
    public String selectedRecordId = "";

    /**
     * @return the cContainer
     */
    public ICommunicatorContainer getcContainer() {
        return cContainer;
    }

    /**
     * @param cContainer the cContainer to set
     */
    public void setcContainer(ICommunicatorContainer cContainer) {
        this.cContainer = cContainer;
    }

    private int employeeId = -1;
    private int authorId = -1;

    /**
     * Handed to every TimeRecordAtClient built here, so local inserts and updates need it set
     * first.
     */
    private IJdbcSupplier supplier;

    /**
     * Receives the signal label in bindSignalLabel, so setCardReader has to be called before that
     * method.
     */
    private CardReader cardReader;

    /**
     * Supplies the communicator that doProcess and showRecordsOf use for user lookups and record
     * listings.
     */
    private ICommunicatorContainer cContainer;

    /**
     * Sent with add and modify requests, and turned into an Integer for the local insert, so it
     * has to be a decimal number when a record is added.
     */
    private String orgId;

    /**
     * コンストラクタ。表の行選択リスナーを追加。
     */
    public ModifyPanel() {
        // The calendar starts on today's date; until a card is read, the table still holds the
        // model's placeholder row.
        initComponents();

        //カレンダーに本日を選択しておく。
        bigCalendar1.selectDate(LocalDate.now());

        //各リストボックスを埋める
        for (int i = 0; i < 24; i++) {
            // Item index equals the hour, so onVisible can select the current hour by index alone.
            hourSelecter.addItem(String.valueOf(i));
        }
        // Adds four items, "0", "15", "30" and "45", so minutes can only be picked in quarter
        // hours.
        for (int i = 0; i < 60; i += 15) {
            minSelecter.addItem(String.valueOf(i));

        }
        // Turning automatic resizing off makes the columns keep their set widths, and the scroll
        // pane scrolls sideways when they are wider than the view.
        timeRecordView.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        timeRecordView.getColumn("ID").setPreferredWidth(75);
        timeRecordView.getColumn("打刻日時").setPreferredWidth(150);
        timeRecordView.getColumn("場所").setPreferredWidth(200);

        // Events fired while the selection is still changing are skipped, so onSelectionRowChanged
        // runs once per finished change.
        timeRecordView.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }
            onSelectionRowChanged(e);
        });

        // Gives the header the same font as the cells.
        timeRecordView.getTableHeader().setFont(timeRecordView.getFont());
    }

    @Override
    public void bindSignalLabel() {
        // Passes the panel's signal label to the card reader; cardReader must already be set, or
        // this throws a NullPointerException.
        cardReader.setSignal(signal);
    }

    /**
     * IDカードタッチ時の処理ステップ番号。このナンバーで作業を分割します。
     * 0のとき、本人カードＩＤと仮定して処理し その後 1に遷移します。
     * 1のとき、本人名の右側に並ぶ承認者のID登録処理を行い再度0に移行します。
     * <br>
     * なお、このナンバーは本パネルが再表示される際に強制的に0となり、リセットされます。
     */
    private int step = 0;
    /**
     * Values of step: STEP_MYID waits for the employee's card and STEP_AUTHORID waits for the
     * approver's card.
     */
    private final static int STEP_MYID = 0;
    private final static int STEP_AUTHORID = 1;

    /**
     * ユーザーカードのID文字列。
     */
    private String userCardId = "";

    /**
     * 承認カードのID文字列。
     */
    private String authorCardId = "";

    //<editor-fold defaultstate="collapsed" desc="動的に生成されたコンポーネントの宣言文">                          
    private BigCalendar bigCalendar1;
    private javax.swing.JToggleButton btnAdd;
    private javax.swing.JToggleButton btnModify;
    private javax.swing.JToggleButton btnOvernight;
    private javax.swing.JToggleButton btnRemove;
    private javax.swing.JButton btnSendModifyInfo;
    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * Filled in the constructor with 24 hour items and 4 quarter-hour items; getSelectedDatetime
     * parses the chosen strings as integers.
     */
    private javax.swing.JComboBox<String> hourSelecter;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblAuthorName;
    private javax.swing.JLabel lblEmployeeName;
    private javax.swing.JComboBox<String> minSelecter;
    private javax.swing.JLabel signal;
    private javax.swing.JTable timeRecordView;
    private javax.swing.JLabel txtSelectedTime;
    // End of variables declaration                   
    //</editor-fold>

    /**
     * @return the userCardId
     */
    public String getUserCardId() {
        return userCardId;
    }

    /**
     * @return the authorCardId
     */
    public String getAuthorCardId() {
        return authorCardId;
    }

    /**
     * Clears the table, then lists the employee's records for the given date, as the server
     * reports them; it does nothing more while no employee card has been read.
     */
    public void showRecordsOf(LocalDate date) {
        DefaultTableModel model = (DefaultTableModel) timeRecordView.getModel();
        // Deleting every row also drops any table selection, so the selection listener clears the
        // stored record ID and time.
        while (model.getRowCount() > 0) {
            model.removeRow(model.getRowCount() - 1);
        }
        if (getUserCardId().length() < 1) {
            return;
        }
        // Needs both cContainer and comunicator to be set: the first fetches the reply and the
        // second parses it.
        String json = cContainer.getCommunicator().getRecordsOf(getUserCardId(), date);

        JsonNode node = comunicator.getJsonNode(json);
        // Any STATUS other than "SUCCESS" leaves the table empty and shows no message.
        if (node.path("STATUS").asText().equals("SUCCESS")) {
            node = node.get("RESULT");
            // The reply must have RESULT.RECORD_COUNT and a RECORD array with at least that many
            // entries, each holding RECORD_ID, RECORD_TIME, ORG_ID and ORG_NAME; these are read
            // with get, so a missing node ends in a NullPointerException.
            int recordCount = node.get("RECORD_COUNT").asInt();
            node = node.get("RECORD");
            for (int i = 0; i < recordCount; i++) {
                JsonNode rec = node.get(i);
                String recordId = rec.get("RECORD_ID").asText();
                String recordTime = rec.get("RECORD_TIME").asText();
                rec.get("ORG_ID").asText();
                String orgName = rec.get("ORG_NAME").asText();
                System.out.println(recordId + " " + recordTime + " " + orgName);
                // Each row holds ID, time and place, in the order of the table's columns;
                // RECORD_TIME is kept as the server's text and later serves as the local match
                // key.
                model.addRow(new String[]{recordId, recordTime, orgName});
            }
        }
    }

    @Override
    public void doProcess(String cardId) {
        // A two-stage switch on the card that was tapped: the employee's card moves step to
        // STEP_AUTHORID, and a valid approver card moves it back to STEP_MYID.
        switch (step) {
            case STEP_MYID: {
                // A reply that is not a success leaves the state and step as they were and shows
                // no dialog.
                String userInfo = getcContainer().getCommunicator().getUserInfo(cardId);

                if (isSuccessed(userInfo)) {
                    if (hasNode(userInfo, "EMPLOYEE_NAME")) {
                        String userName = getNodeValue(userInfo, "EMPLOYEE_NAME");
                        lblEmployeeName.setText(userName);
                        userCardId = cardId;
                        //ユーザーカードと認証カードが同一対象とならないようにする。
                        authorCardId = "";
                        lblAuthorName.setText("");
                        // From now on the next tap is taken as the approver's card.
                        step = STEP_AUTHORID;

                    } else {
                        JOptionPane.showMessageDialog(this, "IDが登録されていないカードです。", "警告", JOptionPane.WARNING_MESSAGE);
                    }
                }
                break;
            }
            case STEP_AUTHORID: {
                // The lookup runs before the same-card check, so a server request is made even
                // when the card will be refused.
                String authorInfo = getcContainer().getCommunicator().getUserInfo(cardId);

                // Tapping the employee's card again is refused and step stays at STEP_AUTHORID, so
                // the next tap is still read as an approver card.
                if (cardId.equals(userCardId)) {
                    JOptionPane.showMessageDialog(this, "従業者と承認者は異なるメンバーでなければなりません。", "警告", JOptionPane.INFORMATION_MESSAGE);
                } else
                    if (isSuccessed(authorInfo)) {
                        if (hasNode(authorInfo, "EMPLOYEE_NAME")) {
                            String authorName = getNodeValue(authorInfo, "EMPLOYEE_NAME");
                            lblAuthorName.setText(authorName);
                            authorCardId = cardId;
                            // Returning to STEP_MYID means a later tap starts a new employee,
                            // which also clears the approver just set.
                            step = STEP_MYID;

                        } else {
                            JOptionPane.showMessageDialog(this, "IDが登録されていないカードです。", "警告", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                break;
            }
        }
    }

    /**
     * True only when the top-level STATUS text is exactly "SUCCESS"; a missing STATUS yields ""
     * and so false.
     */
    public boolean isSuccessed(String json) {
        boolean rvalue = false;
        if (getNodeValue(json, "STATUS").equals("SUCCESS")) {
            rvalue = true;
        }
        return rvalue;
    }

    /**
     * Looks only at top-level field names and returns false when the text cannot be parsed, after
     * logging the error.
     */
    public boolean hasNode(String json, String nodeName) {
        boolean rvalue = false;
        try {
            // A new ObjectMapper is built on each call rather than parsing through comunicator.
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(json);
            rvalue = node.has(nodeName);
        } catch (IOException ex) {
            Logger.getLogger(ModifyPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }

    /**
     * Reads the named top-level node as text, or "" when the JSON has no such node.
     */
    public String getNodeValue(String json, String nodeName) {
        JsonNode node = comunicator.getJsonNode(json);
        return node.path(nodeName).asText();
    }

    @Override
    public void setCardReader(CardReader reader) {
        cardReader = reader;
    }

    @Override
    public void setJdbcSupplier(IJdbcSupplier supplier) {
        this.supplier = supplier;
    }

    /**
     * Call each time the panel is shown: it resets the card stage, both identities, the table and
     * the time pickers, then leaves for the time recorder if the server is unreachable.
     */
    public void onVisible() {
        //IDカード登録処理の段階を０に同期、IDも空にする。
        step = STEP_MYID;
        LocalDateTime currentTime = LocalDateTime.now();
        int hour = currentTime.getHour();
        // Integer division maps the current minute to a quarter index; at 10:47 the hour index is
        // 10 and the minute index is 47 / 15 = 3, which selects "45".
        int min = currentTime.getMinute() / 15;
        hourSelecter.setSelectedIndex(hour);
        minSelecter.setSelectedIndex(min);

        // Both people must tap again after each showing, because the send button checks for
        // non-empty card IDs.
        employeeId = -1;
        userCardId = "";
        lblEmployeeName.setText("");

        authorId = -1;
        authorCardId = "";
        lblAuthorName.setText("");

        selectedRecordId = "";
        // Removing every row, the placeholder row included, leaves nothing to select until
        // showRecordsOf refills the table.
        DefaultTableModel tablemodel = (DefaultTableModel) timeRecordView.getModel();
        while (tablemodel.getRowCount() > 0) {
            tablemodel.removeRow(0);
        }
        btnAdd.setSelected(false);
        btnModify.setSelected(false);
        btnModify.setSelected(false);
        // comunicator and parentForm must be set before this runs, since both are used here.
        if (!comunicator.isAlived()) {
            JOptionPane.showMessageDialog(this, "サーバーと通信ができるまで、訂正機能は使えません。", "通信エラー", JOptionPane.ERROR_MESSAGE);
            parentForm.toTimeRecorder();
        }
    }

    /**
     * CalendarConsoleにリスナーを追加します。 リスナーは選択された日付を変数等にコピーすることを想定しています。
     *
     * @param listener
     */
    public void addActionListener(ActionListener listener) {
        // Listeners are registered on the calendar, so they fire on calendar actions rather than
        // on events of the panel.
        this.bigCalendar1.addActionListener(listener);
    }

    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        bigCalendar1 = new BigCalendar();
        jLabel1 = new javax.swing.JLabel();
        lblEmployeeName = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        lblAuthorName = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        signal = new javax.swing.JLabel();
        hourSelecter = new javax.swing.JComboBox<>();
        jLabel7 = new javax.swing.JLabel();
        minSelecter = new javax.swing.JComboBox<>();
        btnSendModifyInfo = new javax.swing.JButton();
        txtSelectedTime = new javax.swing.JLabel();
        btnAdd = new javax.swing.JToggleButton();
        btnModify = new javax.swing.JToggleButton();
        btnRemove = new javax.swing.JToggleButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        timeRecordView = new javax.swing.JTable();
        btnOvernight = new javax.swing.JToggleButton();

        setBackground(new java.awt.Color(0, 102, 153));
        setPreferredSize(new java.awt.Dimension(650, 450));

        jLabel1.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setText("修正対象者");

        lblEmployeeName.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        lblEmployeeName.setForeground(new java.awt.Color(255, 255, 255));
        lblEmployeeName.setText("jLabel2");

        jLabel3.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        jLabel3.setForeground(new java.awt.Color(255, 255, 255));
        jLabel3.setText("承認者");

        lblAuthorName.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        lblAuthorName.setForeground(new java.awt.Color(255, 255, 255));
        lblAuthorName.setText("jLabel4");

        jLabel5.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        jLabel5.setForeground(new java.awt.Color(255, 255, 255));
        jLabel5.setText("打刻記録");

        signal.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        signal.setForeground(new java.awt.Color(255, 255, 255));
        // The red icon image is loaded from the root of the classpath, so getResource must find it
        // there or ImageIcon fails.
        signal.setIcon(new javax.swing.ImageIcon(getClass().getResource("/red.png"))); // NOI18N
        signal.setText("処理中");

        hourSelecter.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N

        jLabel7.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        jLabel7.setForeground(new java.awt.Color(255, 255, 255));
        jLabel7.setText("：");

        minSelecter.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N

        btnSendModifyInfo.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        btnSendModifyInfo.setText("登録");
        btnSendModifyInfo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSendModifyInfoActionPerformed(evt);
            }
        });

        txtSelectedTime.setFont(new java.awt.Font("MS UI Gothic", 1, 18)); // NOI18N
        txtSelectedTime.setForeground(new java.awt.Color(255, 255, 255));
        txtSelectedTime.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        btnAdd.setBackground(new java.awt.Color(0, 153, 153));
        // The three mode buttons share buttonGroup1, so at most one of add, modify and remove can
        // be selected at a time.
        buttonGroup1.add(btnAdd);
        btnAdd.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        btnAdd.setText("追加");

        btnModify.setBackground(new java.awt.Color(0, 153, 153));
        buttonGroup1.add(btnModify);
        btnModify.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        btnModify.setText("修正");

        btnRemove.setBackground(new java.awt.Color(0, 153, 153));
        buttonGroup1.add(btnRemove);
        btnRemove.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        btnRemove.setText("削除");
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });

        jScrollPane1.setBackground(new java.awt.Color(255, 255, 255));
        jScrollPane1.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N

        timeRecordView.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        // Starts with a placeholder row that onVisible or showRecordsOf later removes.
        timeRecordView.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {"1", "2", "3"}
            },
            new String [] {
                "ID", "打刻日時", "場所"
            }
        ) {
            // Every column is marked not editable, so the table can only be used to select
            // records.
            boolean[] canEdit = new boolean [] {
                false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        timeRecordView.setGridColor(new java.awt.Color(0, 102, 153));
        timeRecordView.setRowHeight(20);
        jScrollPane1.setViewportView(timeRecordView);
        if (timeRecordView.getColumnModel().getColumnCount() > 0) {
            timeRecordView.getColumnModel().getColumn(0).setMinWidth(100);
            timeRecordView.getColumnModel().getColumn(1).setMinWidth(250);
            timeRecordView.getColumnModel().getColumn(2).setMinWidth(300);
        }

        // The overnight toggle is outside buttonGroup1, so it can be combined with any mode;
        // addTimeRecord and modifyTimeRecord read its state.
        btnOvernight.setBackground(new java.awt.Color(0, 153, 153));
        btnOvernight.setFont(new java.awt.Font("MS UI Gothic", 0, 14)); // NOI18N
        btnOvernight.setText("翌日");
        btnOvernight.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOvernightActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(signal)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblEmployeeName, javax.swing.GroupLayout.PREFERRED_SIZE, 168, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel3)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblAuthorName, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(bigCalendar1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                        .addGap(9, 9, 9)
                                        .addComponent(txtSelectedTime, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                        .addComponent(jLabel5, javax.swing.GroupLayout.PREFERRED_SIZE, 258, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addGap(0, 88, Short.MAX_VALUE))
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(btnOvernight, javax.swing.GroupLayout.PREFERRED_SIZE, 71, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                .addComponent(hourSelecter, javax.swing.GroupLayout.PREFERRED_SIZE, 91, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(jLabel7)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(minSelecter, javax.swing.GroupLayout.PREFERRED_SIZE, 91, javax.swing.GroupLayout.PREFERRED_SIZE))
                                            .addGroup(layout.createSequentialGroup()
                                                .addComponent(btnAdd)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btnModify)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btnRemove)))))
                                .addGap(12, 12, 12))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                .addContainerGap())))))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnSendModifyInfo, javax.swing.GroupLayout.PREFERRED_SIZE, 108, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(signal, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(lblEmployeeName)
                        .addComponent(jLabel3)
                        .addComponent(lblAuthorName)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(bigCalendar1, javax.swing.GroupLayout.PREFERRED_SIZE, 275, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel5)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 202, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtSelectedTime, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(btnAdd)
                            .addComponent(btnModify)
                            .addComponent(btnRemove))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(minSelecter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel7)
                            .addComponent(hourSelecter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(btnOvernight, javax.swing.GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE))))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnSendModifyInfo, javax.swing.GroupLayout.PREFERRED_SIZE, 37, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(14, 14, 14))
        );
    }

    /**
     * Runs the request for the selected mode only when both card IDs have been read; with no mode
     * selected, nothing happens.
     */
    private void btnSendModifyInfoActionPerformed(java.awt.event.ActionEvent evt) {
        if (userCardId.length() >= 1 && authorCardId.length() >= 1) {
            // Because of buttonGroup1, at most one of these three branches can run.
            if (btnAdd.isSelected()) {
                addTimeRecord();
            }
            if (btnModify.isSelected()) {
                modifyTimeRecord();
            }
            if (btnRemove.isSelected()) {
                removeTimeRecord();
            }
        } else {
            JOptionPane.showMessageDialog(this, "従業員IDまたは承認者IDが読み込まれていません。");
        }
    }

    private void btnOvernightActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void removeTimeRecord() {
        // The chosen date and time serve only to pick the date that the table is reloaded for
        // after the removal.
        LocalDateTime datetime = getSelectedDatetime();
        // showRecordsOf clears the selection, so the local update uses the time kept here.
        String recordTime = selectedRecordTime;
        // The local row is updated further down only when the server accepted the removal.
        if (comunicator.removeTimeRecord(authorCardId, selectedRecordId)) {
            JOptionPane.showMessageDialog(this, "削除しました。");
            showRecordsOf(datetime.toLocalDate());
        } else {
            return;
        }
        // The local change does not delete the row; it sets its status to STATUS_DISPOSED and
        // stamps the change time.
        TimeRecordAtClient timerecord = new TimeRecordAtClient();
        timerecord.setJdbcSupplier(supplier);
        timerecord.clearValues();
        timerecord.Status.setValue(TimeRecordAtClient.STATUS_DISPOSED);
        timerecord.Mdate.setValue(Timestamp.valueOf(LocalDateTime.now()));

        try {
            // The record time from the table is put inside single quotes before being passed to
            // sameValueOf, and the user card ID limits the update to that employee's rows;
            // database errors are only logged.
            timerecord.update(timerecord.CheckDateTime.sameValueOf("'" + recordTime + "'"),
                    timerecord.ScardId.sameValueOf(userCardId));
        } catch (TorverioDatabaseException ex) {
            Logger.getLogger(ModifyPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void modifyTimeRecord() {
        // The new time comes from the calendar and the hour and minute pickers, not from the
        // selected row.
        LocalDateTime datetime = getSelectedDatetime();
        // showRecordsOf clears the selection, so the local update uses the time kept here.
        String recordTime = selectedRecordTime;
        // If the server refuses, neither a dialog nor a local change follows.
        if (comunicator.modifyTimeRecord(authorCardId, orgId, selectedRecordId, getNormalizedDateTimeString(datetime))) {
            JOptionPane.showMessageDialog(this, "修正しました。");
            showRecordsOf(datetime.toLocalDate());

            TimeRecordAtClient timerecord = new TimeRecordAtClient();
            timerecord.setJdbcSupplier(supplier);
            timerecord.clearValues();
            // Only the time, the change stamp and the check type are set, so these are the fields
            // the update writes to the matching local row.
            timerecord.CheckDateTime.setValue(Timestamp.valueOf(datetime));
            timerecord.Mdate.setValue(Timestamp.valueOf(LocalDateTime.now()));
            // The overnight toggle picks CHECKTYPE_OVERNIGHT; otherwise the record is stored as
            // CHECKTYPE_NORMAL.
            if (btnOvernight.isSelected()) {
                timerecord.CheckType.setValue(TimeRecordAtClient.CHECKTYPE_OVERNIGHT);
            } else {
                timerecord.CheckType.setValue(TimeRecordAtClient.CHECKTYPE_NORMAL);
            }

            try {
                // The local row of the selected record is matched on its time and the user card,
                // as in removeTimeRecord.
                timerecord.update(timerecord.CheckDateTime.sameValueOf("'" + recordTime + "'"),
                        timerecord.ScardId.sameValueOf(userCardId)
                );
            } catch (TorverioDatabaseException ex) {
                Logger.getLogger(ModifyPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void addTimeRecord() {
        // Adds a record at the chosen date and time, and stores it locally even if the server
        // rejects it or cannot be reached.
        LocalDateTime datetime = getSelectedDatetime();
        // 1: サーバー未送信、0: サーバー送信済み
        short status = TimeRecordAtClient.STATUS_UNSYNCED;

        // Only a successful server call shows the confirmation, refreshes the table and marks the
        // local copy as synced.
        if (comunicator.addTimeRecord(userCardId, authorCardId, orgId, getNormalizedDateTimeString(datetime))) {
            JOptionPane.showMessageDialog(this, "追加しました。");
            showRecordsOf(datetime.toLocalDate());
            status = TimeRecordAtClient.STATUS_SYNCED;
        }
        TimeRecordAtClient timerecord = new TimeRecordAtClient();
        timerecord.setJdbcSupplier(supplier);
        timerecord.clearValues();
        timerecord.ScardId.setValue(userCardId);
        timerecord.AuthorCardId.setValue(authorCardId);
        // Integer.valueOf throws NumberFormatException when orgId is null or not a number, and
        // that is not caught here.
        timerecord.OrganizationId.setValue(Integer.valueOf(orgId));
        if (btnOvernight.isSelected()) {
            timerecord.CheckType.setValue(TimeRecordAtClient.CHECKTYPE_OVERNIGHT);
        } else {
            timerecord.CheckType.setValue(TimeRecordAtClient.CHECKTYPE_NORMAL);
        }
        timerecord.CheckDateTime.setValue(Timestamp.valueOf(datetime));
        timerecord.Status.setValue(status);

        // The insert happens in both outcomes, so a failed server call still leaves a local record
        // with STATUS_UNSYNCED.
        timerecord.insert();
    }

    public LocalDateTime getSelectedDatetime() {
        // Combines the calendar's date with the hour and minute items at zero seconds; picking "9"
        // and "45" gives 09:45:00 on the selected day.
        LocalDate date = bigCalendar1.getSelectedDate();
        LocalTime time = LocalTime.of(
                Integer.valueOf((String) (hourSelecter.getSelectedItem())),
                Integer.valueOf((String) (minSelecter.getSelectedItem())),
                0);
        return LocalDateTime.of(date, time);
    }

    public String getNormalizedDateTimeString(LocalDateTime datetime) {
        // Formats with a 24-hour clock and zero-padded fields, so 09:45 on the chosen day becomes
        // the date followed by "09:45:00".
        return datetime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * 打刻記録の日時選択状態に変化があった場合呼び出されます。
     *
     * @param e
     */
    private void onSelectionRowChanged(javax.swing.event.ListSelectionEvent e) {
        // Keeps selectedRecordId and selectedRecordTime equal to the ID and time columns of the
        // selected row, and shows that time in the label.
        boolean selectionOk = false;
        DefaultTableModel model = (DefaultTableModel) timeRecordView.getModel();
        if (model.getRowCount() > 0) {
            int index = timeRecordView.getSelectedRow();
            // getSelectedRow returns -1 when no row is selected, and that case falls through to
            // the clearing step below.
            if (index < model.getRowCount() && index > -1) {
                selectedRecordId = (String) model.getValueAt(index, 0);

                String recTime = (String) model.getValueAt(index, 1);
                txtSelectedTime.setText(recTime);
                selectedRecordTime = recTime;
                selectionOk = true;
            }
        }
        // With no valid selection the label, selectedRecordId and selectedRecordTime are cleared.
        if (!selectionOk) {
            txtSelectedTime.setText("");
            selectedRecordId = "";
            selectedRecordTime = "";
        }
    }

    /**
     * @return the comunicator
     */
    public Communicator getComunicator() {
        // Returns the communicator used for parsing, liveness checks and record changes.
        return comunicator;
    }

    /**
     * @param comunicator the comunicator to set
     */
    public void setComunicator(Communicator comunicator) {
        // Must be set before the panel is shown, because onVisible, showRecordsOf and the JSON
        // helpers use it with no null check.
        this.comunicator = comunicator;
    }
}
