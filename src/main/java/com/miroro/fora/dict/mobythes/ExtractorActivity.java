/*
 * Installs a bundled dictionary into a folder on external storage so another app can load it. The
 * install button checks that the companion package is present and that the shared folder exists.
 * install then asks for confirmation if a previous copy is there, and cleanInstall wipes the
 * target and starts a background thread that gunzips each asset into it. That thread reports
 * through progressUpdate and ends with success, canceled or failure, each of which posts its
 * dialog work to the handler made in onCreate, so UI changes happen on the main thread. The cancel
 * flag is set from the progress dialog's callbacks and polled by the thread.
 */
package com.miroro.fora.dict.mobythes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class ExtractorActivity extends Activity {
	
	public static final String FORA_DIRECTORY = ".fora";
	
	/**
	 * Each name is both the output file and, with ".gzip" appended, the asset it is decompressed
	 * from; files are extracted in this order.
	 */
	public static final String[] FILES = {
		"dict.index",
		"dict.data.dz",
		"ext.index",
		"ext.data.dz",
		"text.index",
		"text.data.dz",
		"fdblite.properties"
	};


	/**
	 * Resolved once when the class loads, from the external storage root at that moment.
	 */
	public static final File foraDir = new File(Environment.getExternalStorageDirectory(), FORA_DIRECTORY);
	
	/**
	 * Created in onCreate on the main thread, so runnables posted from the extractor thread run
	 * there.
	 */
	private Handler handler = null;
	
	private TextView titleTextView = null;
	private TextView forUseTextView = null;
	private TextView messageTextView = null;
	private TextView manualTextView = null;
	private Button installButton = null;
		
	private ProgressDialog progressDialog = null;
	
	/**
	 * Run when the progress dialog is cancelled or dismissed while it is still set; cleanInstall
	 * passes one that sets cancel.
	 */
	private Runnable progressCanceler = null;
	
	/**
	 * Written on the main thread by the canceler and read by the extractor thread after every
	 * block it writes.
	 */
	private boolean cancel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		setContentView(R.layout.main);
		titleTextView = findViewById(R.id.title);
		titleTextView.setTextSize(18);
		titleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		titleTextView.setText(DictInfo.NAME);
		
		forUseTextView = findViewById(R.id.for_use_with);
		forUseTextView.setText("for using in Fora Dictionary");
		
		messageTextView = findViewById(R.id.message);
		messageTextView.setText(
			"Articles: " + DictInfo.ARTICLE_COUNT + "\n"
			+ "Space used on SD-card: ~ " + DictInfo.SIZE_ON_SD + " MB\n"
			+ "Estimated time to install: ~ " + DictInfo.ESTIMATED_TIME + " minute(s)\n"
		);
		installButton = findViewById(R.id.install);
		installButton.setText("Install dictionary");
		installButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean foraInstalled = true;
				try {
					// getPackageInfo throws rather than returning when the package is absent, so
					// the catch is what marks it missing.
					foraInstalled = ExtractorActivity.this.getPackageManager().getPackageInfo("com.miroro.fora", 0) != null;
				}
				catch (Exception e) {
					foraInstalled = false;
				}
				if (foraInstalled) {
					if (foraDir.isDirectory()) {
						install();
					}
					else {
						// mkdirs also creates missing parents; false means the folder could not be
						// made, and nothing is extracted.
						if (foraDir.mkdirs()) {
							install();
						}
						else {
							errorCreateDir();
						}
					}
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(ExtractorActivity.this);
					builder.setTitle("Package for Fora Dictionary");
					builder.setMessage("Fora Dictionary is not installed on this device. Please install Fora Dictionary and then try again.");
					builder.setCancelable(true);
					builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) { }
					});
					Dialog dialog = builder.create();
					dialog.setOwnerActivity(ExtractorActivity.this);
					dialog.show();
				}
			}
		});
		manualTextView = findViewById(R.id.manual);
		manualTextView.setText(
				"After successful installation of the dictionary, \n" +
				"you can safely uninstall this application.");
	}
	
	@Override
	public void onStart() {
		// Checked on every start, not only on creation, so storage that became unavailable while
		// the activity was stopped is caught.
		super.onStart();
		File sdCard = Environment.getExternalStorageDirectory();
		if (!sdCard.canRead() || !sdCard.canWrite()) {
			show(
				new MessageBoxClient() {
					@Override
					public void dialogClosed() {
						// Only the OK button reaches this; dismissing the dialog with Back leaves
						// the activity open.
						ExtractorActivity.this.finish();
					}
				},
				"Storage failure",
				"SD-card not available"
			);
		}
	}
	
	private void install() {
		final File dir = new File(foraDir, DictInfo.TARGET_DIR);
		// An existing target folder leads to two confirmations before anything is deleted; without
		// one, cleanInstall runs at once.
		if (dir.isDirectory()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Reinstall");
			builder.setMessage("The dictionary seems to be installed already.");
			builder.setPositiveButton("Install again", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialoginterface, int i) {
					dialoginterface.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(ExtractorActivity.this);
					builder.setTitle("Confirm");
					builder.setMessage("Fora Dictionary must be closed (Menu > \"Exit\") before re-installing.\nContinue?");
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
							cleanInstall(dir);
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) { }
					});
					Dialog dialog = builder.create();
					dialog.setOwnerActivity(ExtractorActivity.this);
					dialog.show();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialoginterface, int i) {
					dialoginterface.dismiss();
				}
			});
			Dialog dialog = builder.create();
			dialog.setOwnerActivity(this);
			dialog.show();
		}
		else {
			cleanInstall(dir);
		}
	}
	
	private void cleanInstall(final File targetDir) {
		// Clearing first leaves the folder holding only this run's output; a path that does not
		// exist is left alone.
		delete(targetDir);
		if (targetDir.mkdirs()) {
			// Reset here because a previous cancelled run leaves it true, which would abort the
			// new thread after its first block.
			cancel = false;
			Runnable extractor = new Runnable() {
				@Override
				public void run() {
					final int BUFFER_SIZE = 1024;
					final int PROGRESS_UPDATE_INTERVAL = 16;
					
					int processedBytes = 0;
					int chunks = 0;
					
					byte[] buf = new byte[BUFFER_SIZE];
					GZIPInputStream in = null;
					FileOutputStream out = null;
					try {
						for(String file : FILES) {
							// Sent before each file so the bar shows the running total at each
							// file boundary.
							progressUpdate(null, processedBytes);
							
							in = new GZIPInputStream(getAssets().open(file + ".gzip"));
							out = new FileOutputStream(new File(targetDir, file));
												
							int len;
							while ((len = in.read(buf, 0, buf.length)) != -1) {
								out.write(buf, 0, len);
								processedBytes += len; 
								// chunks is not reset between files, so an update goes out on the
								// first read and then on every 16th read across the whole run;
								// with reads of at most 1024 bytes that is at most about every 16
								// KB.
								if ((chunks++ % PROGRESS_UPDATE_INTERVAL == 0)) {
									progressUpdate(null, processedBytes);
								}
								if (cancel) {
									// Thrown so the catch below closes the streams and removes the
									// partial folder; cancel being true then selects canceled over
									// failure.
									throw new RuntimeException("Aborted by User");
								}
							}
							in.close();
							out.close();
						}
						success();
					}
					catch (Exception e) {
						if (in != null) {
							try { in.close(); } catch (IOException e_) { }
						}
						if (out != null) {
							try { out.close(); } catch (IOException e_) { }
						}
						// Removes the half-written folder so a failed or cancelled run leaves no
						// partial install behind.
						delete(targetDir);
						if (cancel) {
							canceled();
						}
						else {
							failure(e.toString());
						}
					}
				}
			};
			Runnable canceler = new Runnable() {
				@Override
				public void run() {
					cancel = true;
				}
			};
			// Posted before the thread starts, so the dialog exists before any update or completion.
			progressStart(canceler, "Extracting..");
			Thread extractorThread = new Thread(extractor);
			extractorThread.setName(DictInfo.NAME + " data extractor");
			extractorThread.start();
		}
		else {
			errorCreateDir();
		}
	}

	public void progressStart(final Runnable canceler, final String message) {
		 handler.post(new Runnable() {
			 @Override
			 public void run() {
				ExtractorActivity.this.progressCanceler = canceler;
				ExtractorActivity.this.progressDialog = new ProgressDialog(ExtractorActivity.this);
				ExtractorActivity.this.progressDialog.setCancelable(true);
				if (message != null) {
					ExtractorActivity.this.progressDialog.setMessage(message);
				}
				ExtractorActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// Stays indeterminate until progressUpdate sends a byte count other than -1.
				ExtractorActivity.this.progressDialog.setIndeterminate(true);
				ExtractorActivity.this.progressDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (ExtractorActivity.this.progressCanceler != null) {
								ExtractorActivity.this.progressCanceler.run();
								ExtractorActivity.this.progressDialog = null;
							}
						}
					}
				);
				ExtractorActivity.this.progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (ExtractorActivity.this.progressCanceler != null) {
								ExtractorActivity.this.progressCanceler.run();
								// Cleared after one run so a later dismiss of the same dialog does
								// not call it again.
								ExtractorActivity.this.progressCanceler = null;
							}
						}
					}
				);
				// progress is counted in kilobytes
				ExtractorActivity.this.progressDialog.setMax(DictInfo.TOTAL_BYTES / 1024);
				ExtractorActivity.this.progressDialog.setOwnerActivity(ExtractorActivity.this);
				ExtractorActivity.this.progressDialog.show();
			}
		});
	}
	
	public void progressUpdate(final String message, final int processed) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Updates that arrive while no dialog is held are dropped.
				if (ExtractorActivity.this.progressDialog != null) {
					if (message != null) {
						ExtractorActivity.this.progressDialog.setMessage(message);
					}
					// -1 is the signal to switch back to an indeterminate bar; a null message
					// keeps the current one.
					if (processed != -1) {
						ExtractorActivity.this.progressDialog.setIndeterminate(false);
						// Uses the same division as the maximum: 26159892 total bytes gives a max
						// of 25546, and 17408 processed bytes shows as 17.
						ExtractorActivity.this.progressDialog.setProgress(processed / 1024);
					}
					else {
						ExtractorActivity.this.progressDialog.setIndeterminate(true);
					}
				}
			}
		});
	}

	public void progressComplete() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (ExtractorActivity.this.progressDialog != null) {
					ExtractorActivity.this.progressDialog.dismiss();
				}
			}
		});
	}
	
	private void success() {
		// The dismissal is posted first, so it runs before the launch or message posted next.
		progressComplete();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Hands the dictionary id to the companion app as a string; if no activity
					// accepts the action, startActivity throws and the fallback message tells the
					// user to rescan storage instead.
					Intent launchForaIntent = new Intent("com.miroro.fora.action.ADDPACKAGE");
					launchForaIntent.putExtra("DICTID", String.valueOf(DictInfo.DICT_ID));
					launchForaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(launchForaIntent);
				}
				catch (Exception e) {
					show(
						null,
						"Success",
						DictInfo.NAME + " has been successfully extracted.\n" +
						"\n" +
						"Open Fora Dictionary and select \"Rescan storage\" from the Dictionary Manager menu."
					);
				}
			}
		});
	}
	
	private void canceled() {
		progressComplete();
		handler.post(new Runnable() {
			@Override
			public void run() {
				show(
					null,
					"Abort",
					"Aborted by User"
				);
			}
		});
	}
	
	private void failure(final String description) {
		progressComplete();
		handler.post(new Runnable() {
			@Override
			public void run() {
				show(
					null,
					"Failure",
					DictInfo.NAME + " could not be installed.\n" +
					"\n"+
					"Error description:\n" + 
					description
				);
			}
		});
	}
	
	private void errorCreateDir() {
		show(
			null,
			"Error",
			"Can't create dictionary directory"
		);
	}
	
	/**
	 * Builds and shows the dialog on the calling thread, so code on the extractor thread reaches
	 * it only through handler.post; messageBoxClient may be null.
	 */
	private void show(final MessageBoxClient messageBoxClient, final String title, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				dialoginterface.dismiss();
				if (messageBoxClient != null) {
					messageBoxClient.dialogClosed();
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.setOwnerActivity(this);
		dialog.show();
	}
	
	/**
	 * Callback for show, invoked only when that dialog's OK button is pressed.
	 */
	public static interface MessageBoxClient {
		public void dialogClosed();
	}
	
	/**
	 * Deletes depth-first, each child before its folder, because a folder that still holds entries
	 * cannot be removed. Any entry that refuses deletion is registered with deleteOnExit so
	 * removal is retried when the VM exits.
	 */
	public static void delete(File dir) {
		if (dir.exists()) {
			if (dir.isFile()) {
				if (!dir.delete()) {
					dir.deleteOnExit();
				}
			}
			else {
				File[] childs = dir.listFiles();
				for (File child : childs) {
					delete(child);
				}
				if (!dir.delete()) {
					dir.deleteOnExit();
				}
			}
		}
	}
}
