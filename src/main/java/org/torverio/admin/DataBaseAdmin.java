package org.torverio.admin;

import java.io.File;

import org.apache.wicket.extensions.ajax.markup.html.form.upload.UploadProgressBar;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.handler.resource.ResourceStreamRequestHandler;
import org.apache.wicket.util.resource.FileResourceStream;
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
                // Multipart encoding is required for the FileUploadField to receive file data.
                controlForm.setMultiPart(true);
                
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
                
                progress = new UploadProgressBar("progress", controlForm, uploadField);
                controlForm.add(progress);
                add(controlForm);
        }
        
        /**
         * The scheduler is stopped before the database, and they restart in reverse order. This
         * keeps jobs from touching the database while its file is replaced. When no file was
         * chosen, both services are still stopped and restarted.
         */
        public void uploadFile(){
                FileUpload targetfile = uploadField.getFileUpload();
                
                //まずはh2のプールを解放
                ((TorverioApplication)getApplication()).stopScheduler();
                ((TorverioApplication)getApplication()).stopDatabase();
                        
                if(targetfile != null){
                        File newFile = new File(getDatabaseFilePath());
                        if (newFile.exists()) {
                                // The old file is removed first because createNewFile does nothing
                                // when the file already exists.
                                newFile.delete();
                        }
                        try{
                                newFile.createNewFile();
                                targetfile.writeTo(newFile);
                                info("saved file: " + targetfile.getClientFileName());
                        }catch (Exception e) {
                                throw new IllegalStateException("Error");
                        }
                }
                
                ((TorverioApplication)getApplication()).startDatabase();
                ((TorverioApplication)getApplication()).startScheduler();
        }

        @Override
        public String getTitle() {
                return getSentence("データ管理");
        }
        
        @Override
        public void initializeMenu(){
                
        }

        /**
         * Example: with h2dbFileName "app", the result is <real path of /WEB-INF/h2db>/app.mv.db.
         * If that init parameter is absent, string concatenation yields "null.mv.db".
         */
        public String getDatabaseFilePath() {
                String dbfile = "/WEB-INF/h2db";
                String fullPath = ((TorverioApplication)getApplication()).getRealPath(dbfile);
                
                String fname = ((TorverioApplication)getApplication()).getInitParameter("h2dbFileName");
                fullPath = fullPath + "/" + fname + ".mv.db";
                return fullPath;
        }

        public void downloadDatabase() {
                
                ((TorverioApplication)getApplication()).stopScheduler();
                ((TorverioApplication)getApplication()).stopDatabase();
                
                String fullPath = getDatabaseFilePath();

                File file = new File(fullPath);
                // This handler streams the file only after the current request ends. That is after
                // startDatabase and startScheduler below have already run.
                getRequestCycle().scheduleRequestHandlerAfterCurrent(
                        new ResourceStreamRequestHandler( new FileResourceStream(file), file.getName())
                                );
                
                ((TorverioApplication)getApplication()).startDatabase();
                ((TorverioApplication)getApplication()).startScheduler();
        }
}
