/*
 * Makes the servlet container reload the web application by rewriting WEB-INF/web.xml with its own
 * content. This changes the file's modification time, which the container watches. The whole file
 * is read into memory before it is written back.
 */
package org.torverio.zzdeplicated.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.markup.html.WebPage;
import org.torverio.TorverioApplication;

/**
 * Tomcat対策(WebアプリケーションのWeb.xmlを更新日付を変更してトンカチ)
 */
public class Tomcat extends AppServer {

    /**
     * web.xmlを同じ内容で書き直し、当インスタンスを再読み込みさせます
     */
    @Override
    public void reload(WebPage page) {
        try {
            String path = ((TorverioApplication) page.getApplication()).getRealPath("/WEB-INF/web.xml");
            FileReader fr = new FileReader(path);
            // Lines are joined with "\n", so CRLF endings come back as LF and a final newline is
            // always written.
            String fileData = "";
            try (BufferedReader br = new BufferedReader(fr)) {
                String line = "";
                while ((line = br.readLine()) != null) {
                    fileData += line + "\n";
                }
            }
            // FileWriter empties the file on open, which is why the read must finish first.
            FileWriter fw = new FileWriter(path);
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(fileData.toCharArray());
                bw.flush();
            }
        } catch (IOException ex) {
            Logger.getLogger(Tomcat.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
