/*
 * Copies selected entries of the app's APK from assets/www into a fixed directory under the app's
 * private files dir, showing a progress dialog. start() chains two AsyncTasks: the first collects
 * the matching zip entries, and the second clears the target directory, extracts the entries and
 * records the APK's modification time and version name through State. isBootstrapRequired stays
 * false until the APK changes or the directory disappears. finish dismisses the dialog, clears the
 * static running flag and invokes the callback. start must be called on the UI thread, since it
 * creates a dialog and AsyncTasks.
 */
package com.fenrato.LiveSync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Bootstrapper {

	/**
	 * Name of the project directory under getFilesDir(); every instance extracts into this same
	 * place.
	 */
	public static final String locationGUID = "12590FAA-5EDD-4B12-856D-F52A0A1599F2";
	
	/**
	 * Static: set true by start and false by finish, so it reports a bootstrap in progress from
	 * any instance.
	 */
	private static boolean isRunning = false;
	
	private final State state;

	private final Activity context;
	private Bootstrapper.Callback callback;
	
	public static File getCordovaProjectDir(Context context) throws Exception{
		return new File(context.getFilesDir(), locationGUID);
	}
	
	public static boolean isRunning() {
		return isRunning;
	}

	public Bootstrapper(Activity context) {
		this.context = context;
		this.state = new State(context);
	}

	public boolean isBootstrapRequired() throws Exception {
		return this.state.isBootstrapRequired();
	}
		
	public String getBaseUrl() throws Exception {
		return this.state.getBaseUrl();
	}
	
	public String getIndexUrl(String startUrl) throws Exception {
		return this.state.getIndexUrl(startUrl);
	}
	
	public void start(final String[] extractPrefixes, Bootstrapper.Callback callback) {
	
		isRunning = true;
		// Kept in a field because finish, reached from either task's onPostExecute, reads it
		// there.
		this.callback = callback;

		final ProgressDialog progressDialog = new ProgressDialog(this.context);
		progressDialog.setTitle("First Start");
		progressDialog.setMessage("Application is being unpacked...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();

		final AsyncTask<Void, Integer, ExtractFilesTaskInfo> createFilesList = new AsyncTask<Void, Integer, ExtractFilesTaskInfo>() {

			// This one object carries the open zip, the matched entries and any error from
			// doInBackground to onPostExecute and on to extractFiles.
			final ExtractFilesTaskInfo result = new ExtractFilesTaskInfo();
			private long lastProgressTime = 0;

			@Override
			protected ExtractFilesTaskInfo doInBackground(Void... params) {

				try
				{
					result.init(Bootstrapper.this.context);
					
					Enumeration<? extends ZipEntry> zipFileEntries = result.zipFile.entries();
					while (zipFileEntries.hasMoreElements()) {

						ZipEntry zipEntry = zipFileEntries.nextElement();
						
						// A null prefix array selects every entry; otherwise an entry is kept when
						// its name starts with any prefix.
						if(extractPrefixes == null || matchPattern(zipEntry.getName(), extractPrefixes)) {
							result.zipFileEntries.add(zipEntry);
							
							// Progress here is the count of entries matched so far; the update
							// handler shows it as the dialog's maximum.
							publishProgress(result.zipFileEntries.size());
						}
					}				
				}
				catch(Throwable e) {
					// On failure the zip is closed here. On success it stays open for
					// extractFiles, which closes it.
					result.close();
					result.exception = e;
				}

				return result;
			}

			@Override
			protected void onPostExecute(ExtractFilesTaskInfo result) {
				
				if (result.exception != null)
				{
					finish(progressDialog, result.exception);
				}
				else
				{
					extractFiles(result, progressDialog);
				}
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				long currentProgressTime = System.nanoTime();
				// The value 500 * 1000000 ns is half a second and fits in an int, so the dialog is
				// updated at most twice a second.
				if (currentProgressTime - lastProgressTime > 500 * 1000000) {
					progressDialog.setMax(progress[0]);
					lastProgressTime = currentProgressTime;
				}
			}
			
			private boolean matchPattern(String value, String[] filterEntries)
			{
				for(String filterValue: filterEntries) {
					if(value.startsWith(filterValue)) {
						return true;							
					}
				}
				
				return false;
			}
		};

		createFilesList.execute();
	}

	private void finish(ProgressDialog progressDialog, Throwable output) {
		progressDialog.dismiss();

		isRunning = false;
		if(this.callback != null) {
			this.callback.onBootstrapperFinished(output);
		}
	}

	private void extractFiles(final ExtractFilesTaskInfo extractFilesTaskInfo, final ProgressDialog progressDialog) {
		final AsyncTask<Void, Integer, Throwable> extractFilesTask = new AsyncTask<Void, Integer, Throwable>() {
			private long lastProgressTime = 0;

			@Override
			protected void onPreExecute() {
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(extractFilesTaskInfo.zipFileEntries.size());
			}

			@Override
			protected Throwable doInBackground(Void... params) {
				Throwable result = null;

				try {
					String baseUrl = Bootstrapper.this.state.getBaseUrl();
					File fileBaseUrl = new File(baseUrl);
					
					// An existing directory is deleted and recreated, so files left by an earlier
					// bootstrap or patch do not survive. A missing directory is created per file
					// by mkdirs below.
					if (fileBaseUrl.exists()) {
						FileUtil.deleteDirectoryRecursively(baseUrl);
						FileUtil.createDirectory(fileBaseUrl);
					}
					
					int progress = 0;
					for (ZipEntry zipEntry : extractFilesTaskInfo.zipFileEntries) {
						// The name is made relative to www: "assets/www/plugins/a/b.js" becomes
						// baseUrl + "plugins/a/b.js", and baseUrl ends with "/".
						String targetPath = baseUrl + zipEntry.getName().replaceFirst("assets/www/", "");

						File targetPathFile = new File(targetPath);
						if (zipEntry.isDirectory()) {
							targetPathFile.mkdirs();
						} else {
							// Parent folders are created for each file, because zip entries for
							// directories need not appear before their files.
							targetPathFile.getParentFile().mkdirs();
							Log.v("Telerik", "Extract file: "+ targetPath);
							FileUtil.extractFile(extractFilesTaskInfo.zipFile.getInputStream(zipEntry), true, targetPath);
						}
						
						publishProgress(++progress);
					}
					
					// The state is persisted only after every entry is extracted. A failure leaves
					// the old values, so the bootstrap is required again next time.
					Bootstrapper.this.state.setBootstrapped();
				} catch (Throwable e) {
					result = e;
				} finally {
					// Closes the zip whether extraction succeeded or failed.
					extractFilesTaskInfo.close();
				}

				return result;
			}

			@Override
			protected void onPostExecute(Throwable result) {
				finish(progressDialog, result);
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				long currentProgressTime = System.nanoTime();
				// The final step is always shown, even inside the half-second window, so the bar
				// ends full.
				if (currentProgressTime - lastProgressTime > 500 * 1000000 || progress[0]==progressDialog.getMax()) {
					progressDialog.setProgress(progress[0]);
					lastProgressTime = currentProgressTime;
				}
			}
		};

		extractFilesTask.execute();
	}

	private static class ExtractFilesTaskInfo {
		public List<ZipEntry> zipFileEntries;
		public ZipFile zipFile;
		public Throwable exception;

		public void init(Activity context) throws IOException 
		{
			// The APK at getPackageCodePath() is a zip archive containing the assets.
			zipFile = new ZipFile(context.getPackageCodePath());
			zipFileEntries = new ArrayList<ZipEntry>(1024);
		}
		
		public void close() {
			if (zipFile != null) {
				try {
					zipFile.close();
					// The fields are cleared only if close succeeds; a second close() then does
					// nothing.
					zipFile = null;
					zipFileEntries = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static class State {

		private final Context context;

		public State(Context context) {
			this.context = context;
		}

		public boolean isBootstrapRequired() throws Exception {
			// A bootstrap is required if the directory is missing or the installed package changed
			// since the last bootstrap. Ion projects compare the versionName; all others compare
			// the APK file's last-modified time.
			return !existProjectBaseDir()
				|| (UrlUtil.isIonProject(context) ? isPackageVersionChanged() : isPackageFileLastModifiedChanged());
		}

		public String getIndexUrl(String startUrl) throws Exception{
			File startFile = new File(getBaseUrl(), getStartupPageName(startUrl));
			Uri uri = Uri.fromFile(startFile);

			return uri.toString();
		}
		
		public String getBaseUrl() throws Exception{
			// The trailing "/" matters because extraction builds paths by plain concatenation of
			// base and relative name.
			return Bootstrapper.getCordovaProjectDir(context).getPath() + "/";
		}

		private static String getStartupPageName(String startPage)
		{
			return startPage.replace("file:///android_asset/www/", "");
		}

		private boolean isPackageFileLastModifiedChanged()
		{
			long packageFileLastModified = getPackageFileLastModified();
			long persistedPackageFileLastModified = PersistenceSettings.getPackageFileLastModified(context);

			return persistedPackageFileLastModified != packageFileLastModified;
		}

		private long getPackageFileLastModified()
		{
			String packageCodePath = context.getPackageCodePath();
			File packageFile = new File(packageCodePath);

			return packageFile.lastModified();
		}

		private boolean isPackageVersionChanged() throws PackageManager.NameNotFoundException {
			String packageInfoVersion = getPackageInfoVersion(context);

			String persistedPackageInfoVersion = PersistenceSettings.getPackageInfoVersion(context);
			
			// A nonzero compareTo means the strings differ, so any change of versionName, not just
			// an increase, triggers a bootstrap.
			return (persistedPackageInfoVersion.compareTo(packageInfoVersion) !=0);
		}
		
		private String getPackageInfoVersion(Context context) throws PackageManager.NameNotFoundException {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
		}
		
		/**
		 * Both values are recorded whatever the project type, so whichever check
		 * isBootstrapRequired uses sees the current APK.
		 */
		private void setBootstrapped() throws PackageManager.NameNotFoundException {
			long packageFileLastModified = getPackageFileLastModified();
			PersistenceSettings.persistPackageFileLastModified(context, packageFileLastModified);

			String packageInfoVersion = getPackageInfoVersion(context);
			PersistenceSettings.persistPackageInfoVersion(context, packageInfoVersion);

			Log.d("Telerik", String.format("com.Telerik.LiveSync bootstrapped package %s.", context.getApplicationContext().getPackageName()));
		}
		
		private boolean existProjectBaseDir() throws Exception {
			File baseDir = new File(getBaseUrl());
			
			return baseDir.exists();
		}
	}
	
	public static interface Callback {
		void onBootstrapperFinished(Throwable exception);
	}
}
