/*
 * Robolectric tests drive ExtractorActivity through its launcher intent and check its screen, its
 * storage-failure dialog and its install flow. Each test starts with the Fora directory emptied
 * under a shadowed external-storage root. clickInstall presses the button, waits for the extractor
 * thread and then drains the main looper, so dialogs and files can be asserted afterwards. Dialogs
 * are found by title, and extraction is checked against FILES with placeholder contents.
 * Registering a fake viewer package turns the flow from asking for the viewer into extracting and
 * handing on.
 */
package com.miroro.fora.dict.mobythes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtractorActivityTest {

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Dictionary folder inside foraDir; assertExtracted and the reinstall test inspect it.
	 */
	private final File target = new File(ExtractorActivity.foraDir, DictInfo.TARGET_DIR);

	@Before
	public void setUp() {
		// foraDir is fixed when the class first loads; each test gets a new storage folder otherwise.
		File storage = ExtractorActivity.foraDir.getParentFile();
		storage.mkdirs();
		// Pointing external storage at foraDir's parent, which was just created, makes the
		// activity see the SD-card as available.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// Clears files left by earlier tests, so target starts absent.
		ExtractorActivity.delete(ExtractorActivity.foraDir);
	}

	private ExtractorActivity launch() {
		Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		// Confirms that the manifest's launcher entry is ExtractorActivity.
		assertEquals(ExtractorActivity.class.getName(), intent.getComponent().getClassName());
		// setup() drives the activity to resumed and visible, so its views and any startup dialog
		// exist on return.
		return Robolectric.buildActivity(ExtractorActivity.class, intent).setup().get();
	}

	private void installViewer() {
		PackageInfo viewer = new PackageInfo();
		viewer.packageName = "com.miroro.fora";
		// With a package of this name installed, install extracts instead of asking for the
		// viewer.
		shadowOf(application.getPackageManager()).installPackage(viewer);
	}

	private static void clickInstall(ExtractorActivity activity) throws InterruptedException {
		activity.findViewById(R.id.install).performClick();
		awaitExtraction();
	}

	private static void awaitExtraction() throws InterruptedException {
		// Joins every live thread with the extractor's name; when none is running, nothing waits.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(DictInfo.NAME + " data extractor")) {
				thread.join();
			}
		}
		// Runs work the thread posted to the main thread, such as showing dialogs or starting the
		// viewer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Shown dialogs may include dismissed ones, so only a showing AlertDialog whose title
			// text matches is returned.
			if (dialog.isShowing() && dialog instanceof AlertDialog
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		throw new AssertionError("no dialog " + title);
	}

	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private void assertExtracted() throws Exception {
		// Comparing counts makes leftover files, such as the stale one, fail the check.
		assertEquals(ExtractorActivity.FILES.length, target.list().length);
		for (String file : ExtractorActivity.FILES) {
			assertEquals("placeholder " + file + "\n", Files.readString(new File(target, file).toPath()));
		}
	}

	@Test
	public void screenShowsWhatWillBeInstalled() {
		ExtractorActivity activity = launch();
		TextView title = activity.findViewById(R.id.title);
		assertEquals(DictInfo.NAME, title.getText().toString());
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		assertEquals(18f, title.getTextSize(), 0.01f);
		assertEquals("for using in Fora Dictionary", ((TextView) activity.findViewById(R.id.for_use_with)).getText().toString());
		assertEquals("Articles: 30260\nSpace used on SD-card: ~ 30 MB\nEstimated time to install: ~ 5 minute(s)\n",
				((TextView) activity.findViewById(R.id.message)).getText().toString());
		assertEquals("Install dictionary", ((TextView) activity.findViewById(R.id.install)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.manual)).getText().toString().contains("safely uninstall"));
	}

	@Test
	public void missingStorageFinishesAfterMessage() {
		// A storage root that does not exist triggers the storage failure.
		ShadowEnvironment.setExternalStorageDirectory(new File(ExtractorActivity.foraDir, "missing").toPath());
		ExtractorActivity activity = launch();
		AlertDialog dialog = dialog("Storage failure");
		assertEquals("SD-card not available", message(dialog));
		// The activity finishes only after the dialog's positive button is pressed.
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installWithoutViewerAsksForIt() throws Exception {
		clickInstall(launch());
		dialog("Package for Fora Dictionary");
		// Without the viewer nothing is written, not even foraDir.
		assertFalse(ExtractorActivity.foraDir.exists());
	}

	@Test
	public void freshInstallExtractsAndHandsOnToViewer() throws Exception {
		installViewer();
		ExtractorActivity activity = launch();
		clickInstall(activity);
		assertExtracted();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.miroro.fora.action.ADDPACKAGE", started.getAction());
		assertEquals("1392922693", started.getStringExtra("DICTID"));
	}

	@Test
	public void installWithoutViewerActivityReportsSuccess() throws Exception {
		installViewer();
		// Unresolvable intents now make startActivity fail, so the handoff falls back to a Success
		// dialog that mentions rescanning.
		shadowOf(application).checkActivities(true);
		clickInstall(launch());
		assertExtracted();
		assertTrue(message(dialog("Success")).contains("\"Rescan storage\""));
	}

	@Test
	public void reinstallAsksTwiceThenReplacesOldFiles() throws Exception {
		installViewer();
		File stale = new File(target, "stale");
		target.mkdirs();
		new FileOutputStream(stale).close();
		ExtractorActivity activity = launch();

		clickInstall(activity);
		// Declining the first prompt leaves existing files untouched.
		dialog("Reinstall").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(stale.exists());

		clickInstall(activity);
		dialog("Reinstall").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The Confirm dialog appears only after the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting Reinstall alone deletes nothing; a second confirmation is needed.
		assertTrue(stale.exists());
		dialog("Confirm").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitExtraction();
		// After confirmation, old files are removed before extraction.
		assertFalse(stale.exists());
		assertExtracted();
	}

	@Test
	public void blockedForaDirectoryReportsError() throws Exception {
		installViewer();
		// A plain file at foraDir's path stops the directory from being created.
		new FileOutputStream(ExtractorActivity.foraDir).close();
		clickInstall(launch());
		assertEquals("Can't create dictionary directory", message(dialog("Error")));
		assertFalse(target.exists());
	}
}
