/*
 * Wicket section that shows the H2 database JDBC URL and lets an administrator download or replace
 * the database file. drawContent builds one multipart form whose two buttons call downloadDatabase
 * and uploadFile. Both actions stop the scheduler and then the database, work on the file at
 * getDatabaseFilePath, and restart both in a finally block so the services come back even on
 * failure.
 */
package org.torverio.admin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.wicket.extensions.ajax.markup.html.form.upload.UploadProgressBar;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.handler.resource.ResourceRequestHandler;
import org.apache.wicket.request.resource.ByteArrayResource;
import org.torverio.TorverioApplication;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;

public class DataBaseAdmin extends TorverioSection {
        private Form controlForm;
        private Button downloadDatabase;
        private FileUploadField uploadField;
        private Button uploadButton;
        private UploadProgressBar progress;
        private Label dburl;

        public DataBaseAdmin(String id, TorverioPage page) {
                super(id,page);
        }

        @Override
        public void drawContent() {
                //アップローダ
                controlForm = new Form<>("controlForm");
                // Multipart encoding is needed for the FileUploadField to receive file content
                // with the form.
                controlForm.setMultiPart(true);
                
                // The URL is only displayed, in a label. Nothing in this form changes it.
                String durl = ((TorverioApplication)getApplication()).getJdbcUrl();
                
                dburl = new Label("dburl", Model.of(durl) );
                controlForm.add(dburl);
                
                downloadDatabase = new Button("downloadDatabase", Model.of( getSentence("ダウンロード")) ){
                        @Override
                        public void onSubmit(){
                                DataBaseAdmin.this.downloadDatabase();
                        }
                };
                controlForm.add(downloadDatabase);
                
                uploadField = new FileUploadField("uploadField");
                controlForm.add(uploadField);
                
                uploadButton = new Button("uploadButton", Model.of( getSentence("アップロード"))){
                        @Override
                        public void onSubmit(){
                                DataBaseAdmin.this.uploadFile();
                        }
                };
                controlForm.add(uploadButton);
                
                // The progress bar is tied to both the form and the upload field, so it tracks
                // that field's transfer when the form submits.
                progress = new UploadProgressBar("progress", controlForm, uploadField);
                controlForm.add(progress);
                add(controlForm);
        }
        
        /**
         * The scheduler is stopped before the database, and they restart in reverse order. This
         * keeps jobs from touching the database while its file is replaced. When no file was
         * chosen, or the file cannot be written, both services are still stopped and restarted.
         */
        public void uploadFile(){
                // This is null when the form was submitted without a chosen file, which the null
                // check below relies on.
                FileUpload targetfile = uploadField.getFileUpload();
                
                //まずはh2のプールを解放
                ((TorverioApplication)getApplication()).stopScheduler();
                ((TorverioApplication)getApplication()).stopDatabase();
                        
                try{
                        if(targetfile != null){
                                File newFile = new File(getDatabaseFilePath());
                                // The upload is written beside the database file and moved over it
                                // only once written whole, so a failed write leaves the old file.
                                File tempFile = new File(newFile.getPath() + ".upload");
                                try{
                                        targetfile.writeTo(tempFile);
                                        // REPLACE_EXISTING lets the move overwrite the current
                                        // database file. Without it the move fails whenever that
                                        // file exists.
                                        Files.move(tempFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                        info("saved file: " + targetfile.getClientFileName());
                                }catch (Exception e) {
                                        // The partial temp file is removed so it cannot be
                                        // mistaken for a database. The IllegalStateException then
                                        // propagates after the finally block restarts the
                                        // services.
                                        tempFile.delete();
                                        throw new IllegalStateException("Error");
                                }
                        }
                }finally{
                        ((TorverioApplication)getApplication()).startDatabase();
                        ((TorverioApplication)getApplication()).startScheduler();
                }
        }

        @Override
        public String getTitle() {
                return getSentence("データ管理");
        }
        
        @Override
        public void initializeMenu(){
                
        }

        /**
         * Example: if the real path of /WEB-INF/h2db is /srv/app/WEB-INF/h2db and the init
         * parameter h2dbFileName is torverio, the result is /srv/app/WEB-INF/h2db/torverio.mv.db.
         * A missing parameter concatenates as "null.mv.db".
         */
        public String getDatabaseFilePath() {
                String dbfile = "/WEB-INF/h2db";
                String fullPath = ((TorverioApplication)getApplication()).getRealPath(dbfile);
                
                String fname = ((TorverioApplication)getApplication()).getInitParameter("h2dbFileName");
                fullPath = fullPath + "/" + fname + ".mv.db";
                return fullPath;
        }

        /**
         * The whole file is read into memory with readAllBytes, so memory use grows with the
         * database size. A read failure is wrapped in IllegalStateException with its cause kept,
         * and the finally block still restarts the database and then the scheduler.
         */
        public void downloadDatabase() {
                
                ((TorverioApplication)getApplication()).stopScheduler();
                ((TorverioApplication)getApplication()).stopDatabase();
                
                String fullPath = getDatabaseFilePath();

                File file = new File(fullPath);
                // This handler is sent only after the current request ends, after startDatabase and
                // startScheduler below, so the file is read here while the database is stopped.
                try{
                        getRequestCycle().scheduleRequestHandlerAfterCurrent(new ResourceRequestHandler(
                                new ByteArrayResource("application/octet-stream", Files.readAllBytes(file.toPath()), file.getName()), null)
                                );
                }catch (IOException e) {
                        throw new IllegalStateException("Error", e);
                }finally{
                        ((TorverioApplication)getApplication()).startDatabase();
                        ((TorverioApplication)getApplication()).startScheduler();
                }
        }
}
