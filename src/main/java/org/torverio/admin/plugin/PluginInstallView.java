/*
 * Uploads a plugin jar into WEB-INF/lib and installs it. The steps run in order: write the file,
 * add it to the class loader by reflection, derive an Initializer class name from the file name,
 * and instantiate that class. The plugin is then recorded in the Plugin table, its initDb and
 * registMenus are run, and the application server is asked to reload. Progress is reported through
 * the feedback panel, and the form is re-rendered at the end of each upload request.
 */
package org.torverio.admin.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.torverio.TorverioApplication;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.IInitializer;
import org.torverio.admin.plugin.data.Plugin;

public class PluginInstallView extends TorverioSection {
	
	private final Form uploadForm;
	private final FileUploadField fileUploadField;
	private final AjaxButton submitButton;
	
	private static final String UPLOAD_FOLDER = "/WEB-INF/lib/";
	private final FeedbackPanel feedback;
	
	/**
	 * The class looked up in each plugin always has this simple name, placed in the package
	 * derived from the jar name.
	 */
	private final String INSTALLER_CLASSNAME = "Initializer";
	
	public PluginInstallView(String id, TorverioPage page) {
		super(id, page);
		uploadForm = new Form<>("uploadForm");
		// Multipart encoding is needed for the file field to carry file content.
		uploadForm.setMultiPart(true); // アップロードフォーム
		
		fileUploadField= new FileUploadField("fileUploadField");
		uploadForm.add(fileUploadField);
		
		submitButton=new AjaxButton("submitButton"){
			@Override
			public void onSubmit(AjaxRequestTarget target, Form<?> form) {
				fileUpload(target);
			}
		};
		uploadForm.add(submitButton);
		
		feedback = new FeedbackPanel("feedback");
		uploadForm.add(feedback);
		
		add(uploadForm);
	}

	@Override
	public void drawContent() {
		
	}

	@Override
	public String getTitle() {
		return getSentence("PLUGIN_INSTALL_VIEW");
	}

	public void fileUpload(AjaxRequestTarget target){
		// アップロードフォルダを作成する
		String uploadPath = ((TorverioApplication)getApplication()).getRealPath(UPLOAD_FOLDER);
		File uploadfolder = new File(uploadPath);
		if(!uploadfolder.exists()){
			uploadfolder.mkdir();
		}
		
		// This is the name the client sent, used only in messages.
		String pluginFile = fileUploadField.getFileUpload() != null ? fileUploadField.getFileUpload().getClientFileName() : null;
		
		// アップロードする
		FileUpload fileUpload = fileUploadField.getFileUpload();
		if (fileUpload != null) { 
			feedback.info(String.format(getSentence("PLUGIN_FILE_UPLOADING"),pluginFile));

			// getName strips any directory parts from the client name, so "a/b/x.jar" becomes
			// "x.jar".
			String fileName = new File(fileUpload.getClientFileName()).getName();
			File newFile = new File(uploadPath + "/" +  fileName);
			// A name that resolves outside the folder is rejected. For example, ".." gives the lib
			// folder's grandparent as its parent, which does not match.
			if (!isDirectChildOf(uploadfolder, newFile)) {
				Logger.getLogger(PluginInstallView.class.getName()).log(Level.WARNING, "Invalid plugin file name: {0}", pluginFile);
				target.add(uploadForm);
				return;
			}
			// An existing file is deleted so that a new upload replaces the older copy.
			if (newFile.exists()) {                               
				newFile.delete();
			}
			try {
				newFile.createNewFile();
				fileUpload.writeTo(newFile);
				
				fileUpload.closeStreams();
				
				feedback.info(String.format(getSentence("PLUGIN_FILE_UPLOADED"),pluginFile));
				
				// Only the file name part of this path decides which class is loaded.
				installPlugin(newFile.getAbsolutePath());

			} catch (IOException ex) {
				Logger.getLogger(PluginInstallView.class.getName()).log(Level.SEVERE, null, ex);
			} catch (Exception ex) {
				Logger.getLogger(PluginInstallView.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		target.add(uploadForm);
	}
	
	private boolean isDirectChildOf(File folder, File file) {
		try {
			File parent = file.getCanonicalFile().getParentFile();
			// Both sides are made canonical so that symlinks and ".." are resolved before the
			// comparison.
			return parent != null && parent.equals(folder.getCanonicalFile());
		} catch (IOException ex) {
			// If a path cannot be resolved, it counts as not a child, so the upload is refused.
			return false;
		}
	}
	
	/**
	 * ファイルパスからリソースパスを推定する（仮）
	 * @param JarPath
	 * @return 
	 */
	private String getResourcePathFromFilePath(String JarPath) {
		String rvalue = null;
		File f = new File(JarPath);
		JarPath = f.getName();
		// Example: "org.example.foo-1.2.jar" loses ".jar", is cut at the first "-" to give
		// "org.example.foo", and becomes "org/example/foo". A name without "-" keeps its whole
		// base.
		int offset = JarPath.lastIndexOf(".jar");
		if (offset > -1) {
			JarPath = JarPath.substring(0, offset);
		}
		offset = JarPath.indexOf("-");
		if (offset > -1) {
			JarPath = JarPath.substring(0, offset);
		}

		JarPath = JarPath.replace('.', '/');
		rvalue = JarPath;
		return rvalue;
	}
	
	private String getInstallerClassName(String resourcePath){
		String rvalue = null;
		// "org/example/foo" becomes "org.example.foo.Initializer".
		rvalue = resourcePath.replace('/', '.');
		rvalue = rvalue+"."+INSTALLER_CLASSNAME;
		return rvalue;
	}

	/**
	 * プラグインインストール処理の開始
	 */
	public void installPlugin(String JarPath) {
		
		try{
			// The jar must be on the class loader before loadClass can find its classes.
			addClassPath(JarPath);
			
			String resourceName = getResourcePathFromFilePath(JarPath);
			
			// インストーラークラスをクラスローダーからロードし実行する
			String installerClass = getInstallerClassName(resourceName);
			// This is the same loader that addClassPath extended, so the new jar is visible
			// through it.
			ClassLoader cl = (URLClassLoader) getClass().getClassLoader();

			Class cls = cl.loadClass(installerClass);
			
			// The class needs a no-argument constructor that can be reached, and it must implement
			// IInitializer.
			IInitializer pinstaller = (IInitializer)cls.newInstance();
			
			feedback.info(String.format(getSentence("TARGET_PLUGIN_NAME_IS %s VER %s"), pinstaller.getPluginName(),pinstaller.getVersion()));
			
			// プラグインテーブルに既にエントリーが存在するか確認する。
			Plugin plugin = new Plugin();
			plugin.setJdbcSupplier(page);
			plugin.PluginName.setValue(pinstaller.getPluginName());
			plugin.PluginVersion.setValue(pinstaller.getVersion());
			plugin.PluginPackage.setValue(new File(JarPath).getName());
			plugin.External.setValue((short)0);
			// For example, "foo-1.0.jar" sets External to 1. A name without ".jar" leaves it at 0.
			if(plugin.PluginPackage.getValue().contains(".jar")){
				plugin.External.setValue((short)1);
			}
			
			// The plugin row is written before the plugin's own tables and menus are set up.
			plugin.merge();
			
			// 各インストーラーを実行
			pinstaller.setJdbcBinder((TorverioPage) getPage());
			pinstaller.initDb();
			pinstaller.registMenus();
			
			feedback.info(String.format(getSentence("%s %s IS_INSTALLED"), pinstaller.getPluginName(),pinstaller.getVersion()));
			
			// アプリケーションを再起動する
			feedback.info(getSentence("APPLICATION_RELOADING"));
			((TorverioApplication)getApplication()).getApplicationServer().reload(getWebPage());
		}
		catch(ClassNotFoundException | InstantiationException | IllegalAccessException cnfe){
			// Only class loading errors are caught here. Other exceptions reach the catch in
			// fileUpload.
			Logger.getLogger(PluginInstallView.class.getName()).log(Level.SEVERE, null, cnfe);
		}
	}

	private void addClassPath(String path) {
		try {
			ClassLoader cl = (URLClassLoader) getClass().getClassLoader();
			Class loaderClass = URLClassLoader.class;
			// addURL is protected on URLClassLoader, so it is reached through reflection and
			// setAccessible.
			Method method = loaderClass.getDeclaredMethod("addURL", URL.class);
			method.setAccessible(true);
			method.invoke(cl, new File(path).toURI().toURL());
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | MalformedURLException ex) {
			// Failures are only logged. installPlugin still goes on to loadClass afterwards.
			Logger.getLogger(PluginInstallView.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
