/*
 * The main window of a card-based time clock. It starts an H2 web console and TCP server inside
 * this JVM and creates its tables through its own JDBC URL. It hosts tabs for recording,
 * correcting, settings and quitting. A card reader object reports each ID it reads back to the
 * frame, and tab changes choose which panel is the reader's procedure. Setup runs in three stages:
 * the constructor starts the database and wires the panels, the window-opened event builds the
 * Communicator and loads stored settings, and loadSetting starts the reader and the monitor.
 * Closing from the window or from the quit button stops everything and exits.
 */
package org.torverio.timcard.client;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.torverio.datawrapper.IJdbcSupplier;
import org.torverio.datawrapper.Jdbc;
import org.torverio.timcard.client.data.Attributes;
import org.torverio.timcard.client.data.EmployeeAtClient;
import org.torverio.timcard.client.data.TimeRecordAtClient;
import org.h2.tools.Server;

/**
 * Serves as the IJdbcSupplier for every table helper and panel, as the ICommunicatorContainer
 * handed to Communicator, and as the ActionListener for ModifyPanel's calendar buttons.
 */
public class TimeCardClient extends javax.swing.JFrame implements IJdbcSupplier,ICommunicatorContainer,ActionListener {

    public static final String JDBC_DRIVER = "org.h2.Driver";
    public static final int PORT_HTTP = 9990;
    /**
     * getJdbcUrl sends every connection to this TCP server port, so changing it moves both the
     * server and its clients.
     */
    public static final int PORT_TCP = 9991;
    private CardReader cardReader;
    private Communicator communicator;
    private Server httpDbServer;
    private Server tcpDbServer;
    private boolean dbRunning = false;
    private Attributes attribute;
    private ControlPanel controlPanel1;
    private ICardReaderProcedure targetProcedure;
    /**
     * Created at the end of the constructor and started by loadSetting; its afterSending callback
     * returns to the recording tab.
     */
    private Monitor monitor;

    /**
     * Order matters: initComponents must run first because the panels it creates are wired below,
     * and the database servers must be up before alterOrCreateTable connects through getJdbcUrl.
     */
    public TimeCardClient() {
        initComponents();
        this.addWindowListener(new WindowAdapter(){
        @Override
            public void windowClosing(WindowEvent e) {
                  closing(e);
            }
        }); 
         try {
            Class.forName(JDBC_DRIVER);
            httpDbServer = Server.createWebServer("-webPort", String.valueOf(PORT_HTTP)).start();
            tcpDbServer = Server.createTcpServer("-tcpPort", String.valueOf(PORT_TCP)).start();
            dbRunning = true;
        
            // Built here rather than in initComponents and placed into the settings panel, which
            // is left empty there; a setting change calls back into loadSetting.
            controlPanel1 = new ControlPanel() {
                @Override
                public void onSettingChanged() {
                    TimeCardClient.this.loadSetting(); 
                }
            };
            jPanel3.add(controlPanel1);
            
            // Creating or altering the tables at startup lets the panels assume they exist.
            EmployeeAtClient employee = new EmployeeAtClient();
            employee.alterOrCreateTable(this);
            
            TimeRecordAtClient timeRecord = new TimeRecordAtClient();
            timeRecord.alterOrCreateTable(this);
 
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(TimeCardClient.class.getName()).log(Level.SEVERE, null, ex);
            // Without its database, e.g. with a port in use, the client cannot run.
            JOptionPane.showMessageDialog(null, "データベースを起動できません。");
            System.exit(1);
        }
        // If database startup failed, System.exit has already ended the process, so the reader is
        // never wired up without a database.
        cardReader = new CardReader() {
                @Override
                public void onIdRead(String Id) {
                      TimeCardClient.this.onIdGet(Id);
                    }
                };

        cardReader.setSignal(timeRecorder1.getSignal());
        
        timeRecorder1.setCardReader(cardReader);
        modifyPanel1.setCardReader(cardReader);
        controlPanel1.setCardReader(cardReader);
        
        timeRecorder1.setParentForm(this);
        modifyPanel1.setParentForm(this);
        controlPanel1.setParentForm(this);
        controlPanel1.initializeCardInfo(); 
        // Calendar day buttons inside ModifyPanel report to actionPerformed below.
        modifyPanel1.addActionListener(this);
        
        monitor = new Monitor() {
            
            @Override
            public void afterSending() {
                TimeCardClient.this.toTimeRecorder();           
             }    
        };
    }

    @Override
    public Communicator getCommunicator() {
        return communicator;
    }

    @Override
    public void setCommunicator(Communicator communicator) {
        this.communicator = communicator;
    }

    /**
     * Each ID read is shown as the frame title. It is forwarded only while targetProcedure is set,
     * a private field that the tab listener clears on the quit tab.
     */
    public void onIdGet(String Id) {
        this.setTitle(Id);
        if (targetProcedure != null) {
            targetProcedure.doProcess(Id);
        }
     
    }

    /**
     * Shared by the window-close listener and the quit button; with DO_NOTHING_ON_CLOSE the frame
     * leaves all shutdown to this method. System.exit(0) ends the JVM, so nothing placed after it
     * would run.
     */
    public void closing(WindowEvent e) {
        httpDbServer.stop();
        tcpDbServer.stop();
        cardReader.killProcess();
        monitor.done();
        this.setVisible(false); 
        System.exit(0);
    }
    
    /**
     * Applies saved settings to the reader, the modify panel and the monitor. communicator is only
     * assigned in formWindowOpened, so it is still null if this runs before the window opens.
     */
    public void loadSetting() {
        // A running reader process is ended first so the reader's loop restarts it with the newly
        // saved path.
        String path = controlPanel1.findAttribute(Attributes.KEY_NFCPY_PATH);
        if (cardReader.isAlive()) {
            cardReader.restartProcess();
        }
        // The path is set before start, so the first start already uses it; a reader that was
        // alive is not started again.
        cardReader.setNfcpyPath(path);
        if (!cardReader.isAlive()) {
            cardReader.start();
        }
        modifyPanel1.setOrgId(controlPanel1.getShopId());
        modifyPanel1.setComunicator(communicator); 
        monitor.setJdbcSupplier(this);
        monitor.setCommunicatior(communicator);
        monitor.start();
    }
   
    /**
     * Builds the fixed-size tabbed layout; the components are the fields declared at the end of
     * the class.
     */
    @SuppressWarnings("unchecked")
   
    private void initComponents() {

        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel1 = new javax.swing.JPanel();
        timeRecorder1 = new org.torverio.timcard.client.TimeRecorder();
        jPanel2 = new javax.swing.JPanel();
        modifyPanel1 = new org.torverio.timcard.client.ModifyPanel();
        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        btnQuit = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();

        // The frame never closes by itself; the listener added in the constructor routes closing
        // to closing().
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setBackground(new java.awt.Color(0, 0, 0));
        // The first showing of the window runs formWindowOpened, the second setup stage.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jTabbedPane1.setBackground(new java.awt.Color(0, 0, 0));
        jTabbedPane1.setTabLayoutPolicy(javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);
        jTabbedPane1.setFont(jTabbedPane1.getFont().deriveFont(jTabbedPane1.getFont().getSize()+2f));
        // Fixed at 800x480, the same size main gives the frame.
        jTabbedPane1.setMaximumSize(new java.awt.Dimension(800, 480));
        jTabbedPane1.setMinimumSize(new java.awt.Dimension(800, 480));
        jTabbedPane1.setPreferredSize(new java.awt.Dimension(800, 480));
        jTabbedPane1.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jTabbedPane1StateChanged(evt);
            }
        });

        jPanel1.setLayout(new java.awt.BorderLayout());
        jPanel1.add(timeRecorder1, java.awt.BorderLayout.CENTER);

        // The order of tabs sets the indices that the tab listener's switch and the
        // setSelectedIndex calls rely on: 0 recording, 1 correcting, 2 settings, 3 quit.
        jTabbedPane1.addTab("打刻記録", new javax.swing.ImageIcon(getClass().getResource("/time.png")), jPanel1); // NOI18N

        jPanel2.setLayout(new java.awt.BorderLayout());
        jPanel2.add(modifyPanel1, java.awt.BorderLayout.CENTER);

        jTabbedPane1.addTab("打刻訂正", new javax.swing.ImageIcon(getClass().getResource("/Modify.png")), jPanel2); // NOI18N

        jPanel3.setLayout(new java.awt.BorderLayout());
        jTabbedPane1.addTab("設定変更", new javax.swing.ImageIcon(getClass().getResource("/Setting.png")), jPanel3); // NOI18N

        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getSize()+12f));
        jLabel1.setText("アプリを終了しますか？");

        btnQuit.setFont(btnQuit.getFont().deriveFont(btnQuit.getFont().getSize()+12f));
        btnQuit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/exit.png"))); // NOI18N
        btnQuit.setText("終了する");
        btnQuit.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnQuit.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        // mouseClicked fires only when press and release happen at the same spot, and keyboard
        // activation does not trigger it.
        btnQuit.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                btnQuitMouseClicked(evt);
            }
        });

        jLabel2.setText("sounds powerd by  (c) http://pocket-se.info");

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap(283, Short.MAX_VALUE)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnQuit, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(297, Short.MAX_VALUE))
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(219, 219, 219)
                .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 237, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addGap(82, 82, 82)
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnQuit, javax.swing.GroupLayout.PREFERRED_SIZE, 152, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 122, Short.MAX_VALUE)
                .addComponent(jLabel2)
                .addGap(34, 34, 34))
        );

        jTabbedPane1.addTab("終了", new javax.swing.ImageIcon(getClass().getResource("/exit.png")), jPanel4); // NOI18N

        getContentPane().add(jTabbedPane1, java.awt.BorderLayout.PAGE_START);

        pack();
    }
  
    private void btnQuitMouseClicked(java.awt.event.MouseEvent evt) {
        // closing ignores its argument, so a synthetic event with id 0 is enough.
        closing(new WindowEvent(this, 0));
        
    }                               

    private void jTabbedPane1StateChanged(javax.swing.event.ChangeEvent evt) {                                          
        // The listener is attached inside initComponents, so tab changes can arrive before the
        // constructor has created cardReader; they are ignored until then.
        if (cardReader == null) return;
        int selectedPanel = jTabbedPane1.getSelectedIndex();
        switch(selectedPanel) {
            // 打刻記録
            case 0:  
                // Card reads go to the recorder, which refreshes itself as it becomes visible.
                cardReader.setCardReaderProcedure(timeRecorder1);
                timeRecorder1.onVisible();
                break;

            // 打刻訂正
            case 1:
                cardReader.setCardReaderProcedure(modifyPanel1);
                modifyPanel1.setcContainer(this);
                modifyPanel1.onVisible();
                break;

            // 設定変更
            case 2:
                cardReader.setCardReaderProcedure(controlPanel1);
                break;
            // The quit tab only clears targetProcedure; the reader keeps the procedure set by the
            // previous tab.
            case 3:
                targetProcedure = null;
                break;
        }
        if (targetProcedure != null) {
            cardReader.getCardReaderProcedure().bindSignalLabel();
        }
    }                                   

    /**
     * Second setup stage: creates the attribute table, gives each panel this frame as its JDBC
     * supplier, and builds the Communicator before the control panel loads the stored settings.
     */
    private void formWindowOpened(java.awt.event.WindowEvent evt) {                                  
        attribute = new Attributes();
         attribute.alterOrCreateTable(this);
        controlPanel1.setJdbcSupplier(this);
        modifyPanel1.setJdbcSupplier(this);
        timeRecorder1.setJdbcSupplier(this);
        communicator = new Communicator(this);
        controlPanel1.setCommunicator(communicator);
        controlPanel1.loadSetting();
        // A path that is blank after trimming means no card reader program is configured, so the
        // settings tab opens with a prompt; selecting index 2 also fires the tab listener.
        if (controlPanel1.getNfcpyPath().trim().length()<1){
            jTabbedPane1.setSelectedIndex(2);
            JOptionPane.showMessageDialog(this,"カードリーダーアプリケーションのパスを指定してください。");
        }
        // Runs after any tab switch above, so this is the procedure in force once the window
        // opens.
        cardReader.setCardReaderProcedure(timeRecorder1);
    }                                 

    public static void main(String args[]) {
  
        // Tries the Nimbus look and feel and prints the name of each installed one; if Nimbus is
        // absent or fails to load, the default stays and startup continues.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                System.out.println(info.getName());
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(TimeCardClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        EventQueue.invokeLater(() -> {
            TimeCardClient app = new TimeCardClient();
            // pack() in initComponents made the frame displayable, and setUndecorated throws on a
            // displayable frame, so dispose releases it first.
            app.dispose();
            app.setSize(800, 480);
            app.setLocation(0, 0);
            app.setUndecorated(true);
            app.setVisible(true);
            app.setBackground(Color.BLACK);
        });
    }
    

    /**
     * The database file sits in the working directory under the name TimeCardClient and is reached
     * through the TCP server. For example, the working directory /opt/tc gives
     * jdbc:h2:tcp:localhost:9991//opt/tc/TimeCardClient. The URL is printed on every call.
     */
    public String getJdbcUrl() {
        File f = new File("TimeCardClient");
        String realpath = f.getAbsolutePath();
        String fmt = "jdbc:h2:tcp:localhost:%d/%s";
        fmt = String.format(fmt, PORT_TCP ,realpath).trim();
        System.out.println(fmt);
        return fmt;
    }

    /**
     * Called by the monitor after sending. Selecting tab 0 fires the tab listener only if another
     * tab was showing; the listener then sets the recorder as the procedure and calls onVisible
     * again.
     */
    public void toTimeRecorder(){
        timeRecorder1.onVisible();
        jTabbedPane1.setSelectedIndex(0);
    }
    @Override
    public Jdbc getJdbc(){
        // Builds a new Jdbc on each call from the current working-directory URL.
        return new Jdbc(this.getJdbcUrl());
    }
    
    
    /**
     * カレンダーの日付ボタンから呼び出されるActionListener。
     * 日付を持つボタンであれば、その日付の記録をModifyPanelに表示する。
     * 
     * @param e 
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The cast assumes every event source is a DayButton; any other source would throw
        // ClassCastException.
        DayButton selected = (DayButton)e.getSource();
        if (selected.getDate() != null){
            modifyPanel1.showRecordsOf(selected.getDate());
        }
    }
    

    /**
     * Components built and laid out by initComponents.
     */
    private javax.swing.JButton btnQuit;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JTabbedPane jTabbedPane1;
    private org.torverio.timcard.client.ModifyPanel modifyPanel1;
    private org.torverio.timcard.client.TimeRecorder timeRecorder1;

}
