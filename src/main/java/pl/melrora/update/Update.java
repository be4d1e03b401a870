/*
 * Checks whether a newer build of the running app is published and tells the user through a
 * dialog. updateApp reads the installed version name and code from PackageManager on a background
 * thread. It then downloads and splits the version file, compares the versions, and posts a Bundle
 * of flags to handler. The handler runs on the thread that built this object and shows the update,
 * no-update or error dialog, or dismisses the last one. Dialog texts come from Langs, loaded by
 * the constructor or setLang, and setOption can silence each dialog.
 */
package pl.melrora.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Update {

	private static final String TAG = "AppUpdater";
	private Context context;
	/**
	 * Set to true in the worker's finally block, so it turns true after any finished check,
	 * successful or failed, and is never reset to false afterwards.
	 */
	private boolean updateChecked = false;

	private String updateUrlDirectory = "http://update.example/mobile/android/update/";
	private String appUrlVersion = "http://www.update.example/mobile/android/update/version.ms";
	private String versionName = "";
	private String versionCode = "";
	private String updateVersionName;
	private String updateVersionCode;
	private String updateVersionFile;
	private String changeset;
	/**
	 * Raw ';'-separated fields of the last downloaded version file, each expected in key=value
	 * form.
	 */
	private String[] updateVersion = null;

	private boolean showUpdateDialog = true;
	private boolean showNoUpdateDialog = true;
	private boolean showErrorDialog = true;

	/**
	 * Option ids for setOption; ALL_DIALOGS sets all three show flags at once.
	 */
	public static final int UPDATE_DIALOG = 0;
	public static final int NO_UPDATE_DIALOG = 1;
	public static final int ERROR_DIALOG = 2;
	public static final int ALL_DIALOGS = 3;
	private static final int TEXT_SIZE = 20;

	/**
	 * Holds the last dialog built by any show method, so closeUpdateDialog can dismiss whichever
	 * one is open.
	 */
	private Dialog updateDialog;

	public Update(Context context, String updateUrlVersion) {
		this.context = context;
		this.appUrlVersion = updateUrlVersion;
		// Keeps everything up to and including the last '/', e.g. "a/b/version.ms" gives "a/b/";
		// with no '/', lastIndexOf returns -1 and the directory becomes "".
		this.updateUrlDirectory = updateUrlVersion.substring(0, (updateUrlVersion.lastIndexOf("/") + 1));
		updateChecked = false;
		// Loads the default texts up front so a dialog never needs them before setLang is called.
		Langs.loadLang(context, Langs.LANG_DEFAULT);
	}

	/**
	 * The update button casts this context to Activity, so it must be an Activity whenever an
	 * update dialog can be shown.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public boolean isUpdateChecked() {
		return updateChecked;
	}

	// Downloads the version file and returns its ';'-separated fields, or null if it is empty or unreadable
	private String[] checkUpdateAvailable() throws Exception {
		String result = "";
		String[] sArray = null;
		URL url;
		URLConnection ucon;
		InputStream is;
		BufferedInputStream bis;

		// Failures while connecting propagate to updateApp and end in the error dialog; only
		// failures while reading are logged here and give null.
		url = new URL(appUrlVersion);
		ucon = url.openConnection();
		is = ucon.getInputStream();
		bis = new BufferedInputStream(is);

		try {
			byte[] baf = new byte[1024];
			int current = 0;

			while ((current = bis.read(baf)) != -1) {
				result += new String(baf, 0, current);
			}

			// An empty body leaves sArray null; updateApp then throws when indexing it and takes
			// its error path.
			if (!result.equals("")) {
				sArray = result.split(";");
			}

		} catch (Exception e) {
			Log.d(TAG, "checkUpdateAvailable error: " + e.toString());
		} finally {
			bis.close();
			is.close();
		}
		return sArray;
	}

	/**
	 * Unknown option ids fall through the switch and change nothing.
	 */
	public void setOption(int option, boolean value) {
		switch (option) {
		case ALL_DIALOGS:
			this.showErrorDialog = value;
			showNoUpdateDialog = value;
			showUpdateDialog = value;
			break;
		case UPDATE_DIALOG:
			this.showUpdateDialog = value;
			break;
		case NO_UPDATE_DIALOG:
			this.showNoUpdateDialog = value;
			break;
		case ERROR_DIALOG:
			this.showErrorDialog = value;
			break;
		}
	}

	/**
	 * Pressing update opens updateUrlDirectory plus the file name with ACTION_VIEW, e.g. "a/b/" +
	 * "app.apk", and then finishes the current Activity.
	 */
	private void showUpdateDialog(String appVersionName, String appVersionCode, final String updateVerName,
			final String updateVerCode, final String updateVersionFile, String changeset) {
		if (showUpdateDialog) {
			try {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);

				LinearLayout ll = new LinearLayout(context);
				TextView tvInfo = new TextView(context);
				ll.addView(tvInfo);
				dialog.setView(ll);

				tvInfo.setText(Langs.getTranslation("thereisnew") + ": " + updateVerName + "-" + updateVerCode + "\n"
						+ Langs.getTranslation("yourversion") + ": " + appVersionName + "-" + appVersionCode + "\n"
						+ Langs.getTranslation("lastchanges") + ": " + changeset);
				tvInfo.setTextSize(TEXT_SIZE);

				dialog.setPositiveButton(Langs.getTranslation("update"), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrlDirectory + updateVersionFile));
						context.startActivity(i);
						((Activity) context).finish();
					}
				});
				// A null listener means cancel only closes the dialog.
				dialog.setNegativeButton(Langs.getTranslation("cancel"), null);

				updateDialog = dialog.create();
				updateDialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showErrorDialog() {
		if (showErrorDialog) {
			try {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);

				LinearLayout ll = new LinearLayout(context);
				TextView tvInfo = new TextView(context);
				ll.addView(tvInfo);
				dialog.setView(ll);

				tvInfo.setText(Langs.getTranslation("connectionerror"));
				tvInfo.setTextSize(TEXT_SIZE);

				dialog.setPositiveButton("OK", null);

				updateDialog = dialog.create();
				updateDialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showNoUpdateDialog() {
		if (showNoUpdateDialog) {
			try {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);

				LinearLayout ll = new LinearLayout(context);
				TextView tvInfo = new TextView(context);
				ll.addView(tvInfo);
				dialog.setView(ll);

				tvInfo.setText(Langs.getTranslation("newest"));
				tvInfo.setTextSize(TEXT_SIZE);

				dialog.setPositiveButton("OK", null);

				updateDialog = dialog.create();
				updateDialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns at once; the result arrives later as a dialog through handler, and updateChecked
	 * turns true when the worker ends.
	 */
	public void updateApp() {
		final Runnable runnable = new Runnable() {
			public void run() {
				try {
					versionName = getVersionName();
					versionCode = getVersionCode();
					updateVersion = null;
					updateVersion = checkUpdateAvailable();

					// Fields are read by position: name, code, file, changeset. The text after the
					// first '=' is kept, and a field without '=' is kept whole because indexOf
					// gives -1. Fewer than four fields throws and leads to the error dialog.
					updateVersionName = updateVersion[0].substring(updateVersion[0].indexOf("=") + 1);
					updateVersionCode = updateVersion[1].substring(updateVersion[1].indexOf("=") + 1);
					updateVersionFile = updateVersion[2].substring(updateVersion[2].indexOf("=") + 1);
					changeset = updateVersion[3].substring(updateVersion[3].indexOf("=") + 1);

					boolean update = false;

					try {
						// Compare dotted version names part by part; the version code decides when names are equal
						if (!versionName.equals(updateVersionName)) {
							String[] temp = updateVersionName.split("\\.");
							String[] temp2 = versionName.split("\\.");
							int min;
							// Only the parts both names share are compared numerically, so remote
							// "1.10" beats local "1.9" because 10 > 9.
							if (temp.length < temp2.length) {
								min = temp.length;
							} else {
								min = temp2.length;
							}
							boolean older = false;
							int upPart, vePart;
							for (int i = 0; i < min; i++) {
								upPart = Integer.parseInt(temp[i]);
								vePart = Integer.parseInt(temp2[i]);
								if (upPart > vePart) {
									update = true;
									break;
								}
								if (upPart < vePart) {
									older = true;
									break;
								}
							}
							// All shared parts equal: a longer remote name counts as newer
							// ("1.2.1" over "1.2"), while "1.2" against local "1.2.0" gives no
							// update.
							if (!update && !older && temp.length > temp2.length) {
								update = true;
							}

						} else if (Integer.parseInt(updateVersionCode) > Integer.parseInt(versionCode)) {
							update = true;
						}
					} catch (Exception e) {
						update = false;
					}
					// Both messages carry the same payload; only the noUpdateDialog and update
					// flags differ.
					if (update) {
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("error", false);
						b.putBoolean("noUpdateDialog", false);
						b.putBoolean("dismiss", false);
						b.putBoolean("update", true);
						b.putString("versionName", versionName);
						b.putString("versionCode", versionCode);
						b.putString("updateVersionName", updateVersionName);
						b.putString("updateVersionCode", updateVersionCode);
						b.putString("updateVersionFile", updateVersionFile);
						b.putString("changeset", changeset);
						msg.setData(b);
						handler.sendMessage(msg);
					} else {
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("error", false);
						b.putBoolean("noUpdateDialog", true);
						b.putBoolean("dismiss", false);
						b.putBoolean("update", false);
						b.putString("versionName", versionName);
						b.putString("versionCode", versionCode);
						b.putString("updateVersionName", updateVersionName);
						b.putString("updateVersionCode", updateVersionCode);
						b.putString("updateVersionFile", updateVersionFile);
						b.putString("changeset", changeset);
						msg.setData(b);
						handler.sendMessage(msg);
					}

				} catch (Exception e) {
					// Any failure, including network errors and missing fields, sends a Bundle
					// with just the error flag.
					Log.d(TAG, "TabMenu getPackageInfo error: " + e.toString());

					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("error", true);
					msg.setData(b);
					handler.sendMessage(msg);

				} finally {
					updateChecked = true;
				}
			}
		};

		Thread t = new Thread(runnable);
		t.start();
	}

	/**
	 * Dismissal goes through handler so it runs on the dialog's thread, after any show message
	 * already queued.
	 */
	public void closeUpdateDialog() {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("error", false);
		b.putBoolean("noUpdateDialog", false);
		b.putBoolean("dismiss", true);
		b.putBoolean("update", false);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Handler() binds to the Looper of the thread creating this object, so Update must be
	 * constructed on a thread with a Looper, such as the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Flags are checked in this order, so error wins over noUpdateDialog, then dismiss,
			// then update.
			if (msg.getData().getBoolean("error")) {
				showErrorDialog();

			} else if (msg.getData().getBoolean("noUpdateDialog")) {
				showNoUpdateDialog();

			} else if (msg.getData().getBoolean("dismiss")) {
				if (updateDialog != null && updateDialog.isShowing()) {
					updateDialog.dismiss();
				}

			} else if (msg.getData().getBoolean("update")) {
				String appVersionName = msg.getData().getString("versionName");
				String appVersionCode = msg.getData().getString("versionCode");
				String updateVerName = msg.getData().getString("updateVersionName");
				String updateVerCode = msg.getData().getString("updateVersionCode");
				String updateVersionFile = msg.getData().getString("updateVersionFile");
				String changeset = msg.getData().getString("changeset");
				showUpdateDialog(appVersionName, appVersionCode, updateVerName, updateVerCode, updateVersionFile, changeset);
			}
		};
	};

	/**
	 * Returns "" when the package lookup fails; a mismatch with the remote name then goes to the
	 * numeric comparison.
	 */
	private String getVersionName() {
		String s = "";
		try {
			s = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}

	/**
	 * The int versionCode is turned into a String here and parsed back in the comparison.
	 */
	private String getVersionCode() {
		String s = "";
		try {
			s = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode
					+ "";
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}

	/**
	 * Changes only the text of dialogs built after this call.
	 */
	public void setLang(Context context, int lang) {
		Langs.loadLang(context, lang);
	}

}
