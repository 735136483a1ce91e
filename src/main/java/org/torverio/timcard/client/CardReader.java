/*
 * A background thread that reads card ids by running an external Python script once per loop, from
 * the path in pythonPath, and parsing its output. When the output holds an "ID=" token, the id is
 * kept as currentId, the signal label turns red, a sound plays and the id goes to the
 * ICardReaderProcedure. The label shows blue while a script runs. The last colour is held in
 * mySignal, so a label set later gets the same state. The label and the procedure must both be set
 * before run reads an id, because the signal methods and the hand-off use them directly.
 */
package org.torverio.timcard.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerException;

public abstract class CardReader extends Thread {

    private String pythonPath = "/var/lib/nfcpy-master/examples/tagtool.py";
    private String currentId = "";
    private JLabel signal;
    private Process process;
    private boolean loop = true;
    private BasicPlayer player;
    private ICardReaderProcedure cardProc;
    
    /**
     * Also gives the procedure a reference back to this reader and has it bind the signal label,
     * so the label should be set before this call if the procedure needs it.
     */
    public void setCardReaderProcedure(ICardReaderProcedure proc) {
        cardProc = proc;
        cardProc.setCardReader(this);
        cardProc.bindSignalLabel();
    }
    public ICardReaderProcedure getCardReaderProcedure() {
        return cardProc;
    }
    
    public String getCurrentId() {
        return currentId;
    }
    
    public JLabel getSignal() {
        return signal;
    }

    public void setSignal(JLabel signal) {
        this.signal = signal;
        // Repaints the new label in the state last recorded, red before any change.
        switch (mySignal) {
            case MYSIGNAL_RED:
                setSignalRed();
                break;
            case MYSIGNAL_BLUE:
                setSignalBlue();
                break;
        }
    }

    public void resetId() {
        currentId = "";
    }
    
    public CardReader() {
        player = new BasicPlayer();
    }
    
    public List<CardTerminal> getTerminals() {
        return new ArrayList<CardTerminal>();
    }
    
    public String readIDm() throws CardException {
        return "";
    }
    
    /**
     * Clears loop only when a script has been started; the loop then ends after its current pass
     * and pause instead of starting the script again.
     */
    public void killProcess() {
        if (process != null) {
            loop = false;
            process.destroy();
        }
    }

    /**
     * Ends the running script only; run starts it again, with the current path, after its pause.
     */
    public void restartProcess() {
        if (process != null) {
            process.destroy();
        }
    }

    public void setNfcpyPath(String path) {
        pythonPath = path;
    }

    @Override
    public void run() {
        while (loop) {
            try {
                // When the script file does not exist, the loop only waits a second and checks
                // again.
                File f = new File(pythonPath);
                if (f.exists()) {
                    ProcessBuilder pb = new ProcessBuilder("python", pythonPath);
                    System.out.println(pythonPath);
                    pb.redirectErrorStream(true);
                    setSignalBlue();
                    process = pb.start();
                    // Blocks until the script closes its output, because readInputStream reads to
                    // end of stream. Each loop therefore waits for one full run of the script.
                    String id = getIDm(process.getInputStream());
                    if (id.equals("ERROR")) {
                        javax.swing.JOptionPane.showMessageDialog(null, "カードリーダを挿しなおしてください。");
                    }
                    // With the error stream merged into standard output above, this read ends at
                    // once with no text.
                    getErrStream(process.getErrorStream());
                    // An empty id means no card was read, and "ERROR" is no card id. currentId keeps
                    // its last value until resetId.
                    if (id.length() > 0 && !id.equals("ERROR")) {
                        currentId = id;
                        if (signal != null) {
                            setSignalRed();

                            try {
                                InputStream sound = getClass().getClassLoader().getResourceAsStream("itemgetsec.mp3");
                                System.out.println(sound.toString());
                                player.open(sound);
                                player.play();
                            } catch (BasicPlayerException ex) {
                                java.util.logging.Logger.getLogger(CardReader.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                            }
                        }
                        System.out.println(id);
                        // Every id read is handed on, including the same card read again.
                        cardProc.doProcess(id);
                    }
                }
                // A one-second pause between runs; an InterruptedException here is only logged, so
                // the loop keeps going while loop is true.
                Thread.sleep(1000);
            } catch (IOException | InterruptedException ex) {
                java.util.logging.Logger.getLogger(CardReader.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }
        }
    }
    
    private int mySignal = MYSIGNAL_RED;
    private static final int MYSIGNAL_RED = 0;
    private static final int MYSIGNAL_BLUE = 1;

    public void setSignalBlue() {
        signal.setIcon(new ImageIcon(getClass().getResource("/blue.png")));
        signal.setText("読取可");
        signal.repaint();
        mySignal = MYSIGNAL_BLUE;
    }

    public void setSignalRed() {
        signal.setIcon(new ImageIcon(getClass().getResource("/red.png")));
        signal.setText("処理中");
        signal.repaint();
        mySignal = MYSIGNAL_RED;
    }
    
    public abstract void onIdRead(String id);

    public String getErrStream(InputStream is) throws IOException {
        return readInputStream(is);
    }

    /**
     * Takes the text after the first "ID=" up to the next space, e.g. "tag ID=ABC123 PMM=9" gives
     * "ABC123". With no "ID=" in the output, it returns "ERROR" when the text contains "TypeError"
     * and "" otherwise.
     */
    public String getIDm(InputStream is) throws IOException {
        String data = readInputStream(is);
        System.out.println(data);
        if (!data.contains("ID=")) {
            if (data.contains("TypeError")) {
                return "ERROR";
            }
            return "";
        }
        int offset = data.indexOf("ID=");
        offset += "ID=".length();
        data = data.substring(offset);
        offset = data.indexOf(" ", 0);
        return data.substring(0, offset);
    }

    /**
     * Reads to end of stream and joins the lines with "\n"; closing the reader also closes the
     * stream passed in.
     */
    public String readInputStream(InputStream is) throws IOException {
        String rvalue = "";
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            for (;;) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                rvalue += line + "\n";
            }
        } finally {
            br.close();
        }
        return rvalue;
    }
}
