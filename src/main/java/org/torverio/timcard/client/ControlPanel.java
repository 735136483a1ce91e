/*
 * Settings panel for the card client. It shows and saves the server URL, API key, card reader
 * script path and shop in the attribute store, and shows each card id the reader passes in.
 * loadSetting fills the fields from stored attributes and the shop list from the current
 * Communicator. A save writes the fields, builds a new Communicator, hands it to the parent form
 * and reloads. The supplier, communicator and parent form must be set before loadSetting or a
 * save, because both use them directly.
 */
package org.torverio.timcard.client;

import org.torverio.datawrapper.IJdbcSupplier;
import org.torverio.timcard.client.data.Attributes;

/**
 * 設定変更パネル。サーバーのURL、APIキー、店舗、カードリーダーのスクリプトのパスを
 * ATTRIBUTESに保存します。<br>
 * 店舗はサーバーの組織一覧から選びます。URLとAPIキーを保存すると一覧が取得されます。<br>
 * カードがタッチされると、そのカードIDを表示します。
 */
public class ControlPanel extends javax.swing.JPanel implements ICardReaderProcedure {

    private ICommunicatorContainer parentForm;
    private CardReader cardReader;
    private IJdbcSupplier supplier;
    private Communicator communicator;

    public ControlPanel() {
        initComponents();
    }

    /**
     * 設定が読み込まれた後、保存された後に呼ばれます。
     */
    public void onSettingChanged() {
    }

    public void setParentForm(ICommunicatorContainer form) {
        parentForm = form;
    }

    public void setCommunicator(Communicator communicator) {
        this.communicator = communicator;
    }

    public void initializeCardInfo() {
        lblCardId.setText("カードをタッチするとIDを表示します。");
    }

    /**
     * Each call builds a fresh Attributes table bound to the current supplier, so it reads
     * whatever was last saved.
     */
    public String findAttribute(String key) {
        Attributes attributes = new Attributes();
        attributes.setJdbcSupplier(supplier);
        return attributes.getAttributeValue(key);
    }

    /**
     * The shop id comes from the stored attributes, not from the combo box, so it changes only
     * after a save.
     */
    public String getShopId() {
        return findAttribute(Attributes.KEY_SHOP_ID);
    }

    /**
     * Unlike the shop id, the reader path is read from the text field, so it reflects edits that
     * have not been saved.
     */
    public String getNfcpyPath() {
        return txtNfcpyPath.getText();
    }

    /**
     * 保存された設定を表示し、サーバーから店舗の一覧を取得します。
     */
    public void loadSetting() {
        txtUrl.setText(findAttribute(Attributes.KEY_URL));
        txtApi.setText(findAttribute(Attributes.KEY_API));
        txtNfcpyPath.setText(findAttribute(Attributes.KEY_NFCPY_PATH));
        // Clearing the list first keeps it from growing on each reload. Names are added in the
        // order of the organization map's values.
        cmbShop.removeAllItems();
        for (Object name : communicator.getOrgList().values()) {
            cmbShop.addItem((String) name);
        }
        // If the stored name is not in the list, a non-editable combo box keeps its current
        // selection. After refilling, that is the first shop added.
        cmbShop.setSelectedItem(findAttribute(Attributes.KEY_SHOP_NAME));
        // The hook runs after every load, including the one that ends each save.
        onSettingChanged();
    }

    @Override
    public void bindSignalLabel() {
        // Hands this panel's signal label to the reader, which then shows its state on this panel.
        cardReader.setSignal(signal);
    }

    @Override
    public void doProcess(String cardId) {
        lblCardId.setText(cardId);
    }

    @Override
    public void setCardReader(CardReader reader) {
        cardReader = reader;
    }

    @Override
    public void setJdbcSupplier(IJdbcSupplier supplier) {
        this.supplier = supplier;
    }

    private void initComponents() {
        txtUrl = new javax.swing.JTextField();
        txtApi = new javax.swing.JTextField();
        cmbShop = new javax.swing.JComboBox<>();
        txtNfcpyPath = new javax.swing.JTextField();
        signal = new javax.swing.JLabel("処理中", new javax.swing.ImageIcon(getClass().getResource("/red.png")), javax.swing.SwingConstants.LEFT);
        lblCardId = new javax.swing.JLabel();
        btnSave = new javax.swing.JButton("保存");
        btnSave.addActionListener(evt -> btnSaveActionPerformed(evt));

        setBackground(new java.awt.Color(0, 102, 153));
        // With zero rows and two columns the grid adds rows as needed, so the rows table below
        // sets the layout: a label on the left and a control on the right.
        setLayout(new java.awt.GridLayout(0, 2, 5, 5));
        setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // A String cell becomes a new white label, and the empty String fills the blank cell
        // beside the save button.
        Object[][] rows = {
            {"サーバーURL", txtUrl},
            {"APIキー", txtApi},
            {"店舗", cmbShop},
            {"カードリーダー", txtNfcpyPath},
            {signal, lblCardId},
            {"", btnSave}
        };
        for (Object[] row : rows) {
            for (Object cell : row) {
                javax.swing.JComponent component = cell instanceof String
                        ? new javax.swing.JLabel((String) cell) : (javax.swing.JComponent) cell;
                component.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
                if (component instanceof javax.swing.JLabel) {
                    component.setForeground(java.awt.Color.WHITE);
                }
                add(component);
            }
        }
    }

    /**
     * 入力された設定を保存し、その設定で新しいCommunicatorを作ります。
     */
    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {
        Attributes attributes = new Attributes();
        attributes.setJdbcSupplier(supplier);
        // Values are trimmed before saving, so spaces typed around a URL or key are not stored.
        attributes.setAttributeValue(Attributes.KEY_URL, txtUrl.getText().trim());
        attributes.setAttributeValue(Attributes.KEY_API, txtApi.getText().trim());
        attributes.setAttributeValue(Attributes.KEY_NFCPY_PATH, txtNfcpyPath.getText().trim());
        // With no shop list (before the first save, or with the server unreachable) the saved shop
        // stays.
        String shopName = (String) cmbShop.getSelectedItem();
        if (shopName != null) {
            // The id is looked up through the Communicator in use before this save, which is the
            // one the shop list came from.
            attributes.setAttributeValue(Attributes.KEY_SHOP_ID, communicator.getShopId(shopName));
            attributes.setAttributeValue(Attributes.KEY_SHOP_NAME, shopName);
        }
        // Created only after all attributes are written; its constructor receives only the
        // supplier.
        communicator = new Communicator(supplier);
        parentForm.setCommunicator(communicator);
        // Reloading refills the shop list through the new Communicator and runs the change hook.
        loadSetting();
    }

    private javax.swing.JTextField txtUrl;
    private javax.swing.JTextField txtApi;
    private javax.swing.JComboBox<String> cmbShop;
    private javax.swing.JTextField txtNfcpyPath;
    private javax.swing.JLabel signal;
    private javax.swing.JLabel lblCardId;
    private javax.swing.JButton btnSave;
}
