/*
 * Drives the media library, its edit screen, the recording pager and the playback screen under
 * Robolectric, using files on the emulated external storage. The @Before method writes two small
 * JPEGs and an eight-byte MP4. Tests that need recordings then call recorded(), which registers
 * the files in AppPreferences as one snapshot and then one video. Each test clicks views by id and
 * checks the intents the app starts. The delete tests confirm the dialog through yes() and check
 * that both the preference entries and the files are gone.
 */
package com.evnodex.monitor.fragments;

import static com.evnodex.monitor.AppTests.dialogText;
import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.EditMediaLibraryActivity;
import com.evnodex.monitor.activities.MediaLibraryActivity;
import com.evnodex.monitor.activities.RecordedMediaPagerActivity;
import com.evnodex.monitor.activities.RecordedMediaPagerFSActivity;
import com.evnodex.monitor.activities.RecordedVideoPlaybackActivity;
import com.evnodex.monitor.model.Lullaby;
import com.evnodex.monitor.model.RecordedMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.cloud.CloudServer;

/** Media library (J37), editing it (J38), paging one recording (J39) and playing a video (J40). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the thumbnails are decoded from real JPEG files
public class MediaLibraryTest {

	/**
	 * photo and thumbnail must be valid JPEGs; video only has to exist, since the tests compare it
	 * by file and URI alone.
	 */
	private File photo, thumbnail, video;

	/** A photo and a 65 s video, left where and as the capture and recording paths leave them. */
	@Before
	public void recordings() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		pictures.mkdirs();
		movies.mkdirs();
		photo = jpeg(new File(pictures, "snapshot_1.jpg"));
		thumbnail = jpeg(new File(pictures, "thumbnail_2.jpg"));
		// Files.write creates or truncates the file, and these eight bytes are all it holds;
		// nothing here reads its content.
		video = Files.write(new File(movies, "recording_2.mp4").toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}).toFile();
	}

	private static File jpeg(File file) throws Exception {
		// A blank 16 by 9 RGB image through ImageIO's JPEG writer; the file is returned so the
		// call can feed a field directly.
		ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	private void recorded() {
		// The order fixes the positions the tests rely on: the snapshot becomes item 0 and the
		// video item 1, in the grid, in getUserRecordedMedias() and in the pager's "2 of 2".
		AppPreferences.addSnapshot(photo);
		// The length is in seconds: 65 is shown in the grid as "1:05".
		AppPreferences.addVideo(thumbnail, video, 65);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void yes() {
		// Treated as the confirming button: after it, the tests expect the selected media gone.
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_1).performClick();
	}

	@Test
	public void libraryShowsRecordingsAndOwnedLullabiesAndOpensARecording() {
		recorded();
		// Waits until the start-up store query knows every server SKU before LULLABIES[0] is
		// bought, so the audio tab then lists exactly that one lullaby.
		idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length);
		AppPreferences.purchaseLullaby(CloudServer.LULLABIES[0]);
		MediaLibraryActivity screen = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();

		GridView grid = (GridView) screen.findViewById(R.id.ui_media_library_media_grid_items);
		// Robolectric's populateItems lays out the adapter's views as children, which getChildAt
		// and performItemClick below need.
		shadowOf(grid).populateItems();
		assertEquals(2, grid.getAdapter().getCount());
		// Item 0 is the snapshot, whose video footer is hidden; item 1 is the video, whose length
		// reads minutes:seconds.
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.videoFooter).getVisibility());
		assertEquals("1:05", ((TextView) grid.getChildAt(1).findViewById(R.id.textViewLength)).getText().toString());
		shadowOf(grid).performItemClick(1);
		Intent next = nextStarted();
		assertEquals(RecordedMediaPagerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(video, ((RecordedMedia) next.getSerializableExtra("media")).getVideo());

		// The audio header button swaps the grid for the owned lullabies; of all the store's SKUs
		// only the one bought appears.
		screen.findViewById(R.id.media_header_audio_btn).performClick();
		ListView music = (ListView) screen.findViewById(R.id.ui_media_library_music_list_items);
		shadowOf(music).populateItems();
		assertEquals(1, music.getAdapter().getCount());
		assertEquals(CloudServer.LULLABIES[0], ((Lullaby) music.getAdapter().getItem(0)).getSku());
		shadowOf(music).performItemClick(0);   // a lullaby row opens no recording
		assertNull(nextStarted());
	}

	@Test
	public void emptyLibrarySaysNoMediaAndNoLullabies() {
		// Nothing is registered or purchased here, so both tabs fall back to the message holder,
		// with a header for each tab.
		MediaLibraryActivity screen = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ui_message_holder).getVisibility());
		assertEquals("No Media", text(screen, R.id.ui_message_header));
		screen.findViewById(R.id.media_header_audio_btn).performClick();
		assertEquals("No Lullabies", text(screen, R.id.ui_message_header));
	}

	@Test
	public void editSharesTheSelectedAndDeletesThem() {
		recorded();
		MediaLibraryActivity library = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
		library.findViewById(R.id.ui_header_right_btn).performClick();
		Intent next = nextStarted();
		assertEquals(EditMediaLibraryActivity.class.getName(), next.getComponent().getClassName());
		Activity screen = start(next);
		GridView grid = (GridView) screen.findViewById(R.id.ui_media_library_media_grid_items);
		shadowOf(grid).populateItems();

		screen.findViewById(R.id.ui_media_library_footer_btn_send).performClick();   // nothing selected
		assertNull(nextStarted());

		// On the edit screen a click toggles selection instead of opening the recording; the sync
		// view's selected state shows it.
		shadowOf(grid).performItemClick(0);
		shadowOf(grid).performItemClick(1);
		assertTrue(grid.getChildAt(1).findViewById(R.id.ui_media_sync).isSelected());
		screen.findViewById(R.id.ui_media_library_footer_btn_send).performClick();
		// The started intent carries the share intent in EXTRA_INTENT, as a chooser intent does.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		// A photo plus a video go out as ACTION_SEND_MULTIPLE with the wildcard type, and the
		// streams follow grid order: photo, then video.
		assertEquals("*/*", share.getType());
		ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(List.of(Uri.fromFile(photo), Uri.fromFile(video)), streams);

		screen.findViewById(R.id.ui_media_library_footer_btn_delete).performClick();
		idleUntil(() -> dialogText() != null);
		assertEquals(" / Delete selected media?", dialogText());
		yes();
		assertTrue(AppPreferences.getUserRecordedMedias().isEmpty());
		// Deleting the video also removes its thumbnail file, so none of the three files is left.
		assertFalse(photo.exists() || thumbnail.exists() || video.exists());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pagerSharesPlaysAndDeletesTheRecordingShown() {
		recorded();
		MediaLibraryActivity library = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
		GridView grid = (GridView) library.findViewById(R.id.ui_media_library_media_grid_items);
		shadowOf(grid).populateItems();
		shadowOf(grid).performItemClick(1);
		Activity screen = start(nextStarted());
		assertEquals("2 of 2", text(screen, R.id.modal_header_text));
		ViewGroup pager = (ViewGroup) screen.findViewById(R.id.pager);
		View page = null;
		// A ViewPager keeps neighbouring pages as children, so the loop looks for the page showing
		// a play button, the video's; if none matched, page stays null and the next click fails.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.ui_video_btn_play).getVisibility() == View.VISIBLE) {
				page = pager.getChildAt(i);
			}
		}

		page.findViewById(R.id.ui_photo_footer_btn_share).performClick();
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("video/*", share.getType());
		assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));

		page.findViewById(R.id.ui_video_btn_play).performClick();
		Intent play = nextStarted();
		assertEquals(RecordedVideoPlaybackActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(video, ((RecordedMedia) play.getSerializableExtra("media")).getVideo());

		screen.findViewById(R.id.ui_btn_maximize).performClick();
		assertEquals(RecordedMediaPagerFSActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Deleting from the pager removes only the recording shown: the snapshot remains as the
		// sole entry, while the video and its thumbnail leave storage.
		page.findViewById(R.id.ui_photo_footer_btn_delete).performClick();
		idleUntil(() -> dialogText() != null);
		assertEquals(" / Delete selected media?", dialogText());
		yes();
		assertEquals(1, AppPreferences.getUserRecordedMedias().size());
		assertEquals(photo, AppPreferences.getUserRecordedMedias().get(0).getSnapshot());
		assertFalse(video.exists() || thumbnail.exists());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playbackPlaysTheVideoWithItsController() {
		recorded();
		// Index 1 is the video entry, given the order recorded() adds them; the playback screen is
		// opened directly with it.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), RecordedVideoPlaybackActivity.class)
				.putExtra("media", AppPreferences.getUserRecordedMedias().get(1));
		Activity screen = start(open);
		VideoView view = (VideoView) screen.findViewById(R.id.ui_video_view);
		// Robolectric's VideoView shadow keeps the URI set on the view; isPlaying turns true once
		// start() has been called.
		assertEquals(Uri.fromFile(video).toString(), shadowOf(view).getVideoURIString());
		assertTrue(view.isPlaying());

		RecordedVideoPlaybackFragment playback = (RecordedVideoPlaybackFragment) ((FragmentActivity) screen)
				.getSupportFragmentManager().findFragmentById(R.id.ui_recorded_video_playback_fragment);
		// A touch down at (10, 10) on the fragment's view should show the media controller; the
		// controller field is read directly from the fragment, which shares this package.
		playback.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(playback.controller.isShowing());
		// Calling the completion listener, with a null player, acts as the video reaching its end;
		// the screen should then finish.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(screen.isFinishing());
	}
}
