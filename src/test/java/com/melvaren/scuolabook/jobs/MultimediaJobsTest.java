/*
 * Drives the reader's multimedia layer end to end under Robolectric. Before each test, openGuide
 * writes a guide folder of XML files and media into the user's book storage, logs in, opens the
 * guide from the library and builds the reader activity from the intent the library started. Each
 * test then calls tap, which finds the layer's icon for an item code and clicks it, and checks the
 * dialog, started intent or player view that follows. The fields server, dir and reader are set
 * before every test, and stop shuts the server and deletes dir afterwards. idle drains the main
 * looper after each tap so that posted work has run before the assertions.
 */
package com.melvaren.scuolabook.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.StoragePaths;
import com.melvaren.scuolabook.activity.BookManagerActivity;
import com.melvaren.scuolabook.activity.JavascriptWebviewActivity;
import com.melvaren.scuolabook.activity.MainActivity;
import com.melvaren.scuolabook.activity.WebviewActivity;
import com.melvaren.scuolabook.activity.xwalk.XWalkEmbedded;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.dialogs.AdditionalContentDialog;
import com.melvaren.scuolabook.dialogs.DownloadDialog;
import com.melvaren.scuolabook.dialogs.DownloadManagerDialog;
import com.melvaren.scuolabook.dialogs.ImageDialog;
import com.melvaren.scuolabook.dialogs.InternalLinkDialog;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.stackview.DownloadManagerView;
import com.melvaren.scuolabook.stackview.PdfReaderView;
import com.melvaren.scuolabook.storage.LocalFileStore;
import com.melvaren.scuolabook.view.AudioPlayerView;
import com.melvaren.scuolabook.view.BlockDownloadView;
import com.melvaren.scuolabook.view.MultimediaLayerView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 18, walked as the user does: after logging in, the guide opens from the library in the
 * reader; its page 1 (a tiny items.xml fixture in the guide's folder) shows one icon per media
 * type, and each tap opens what the app opens for that type.
 */
@RunWith(RobolectricTestRunner.class)
public class MultimediaJobsTest {

    /**
     * The user the test server accepts; the guide's storage path in dir is built from it.
     */
    private static final String USER = ServerFixture.USER;

    private ServerFixture server;
    private String dir;
    private BookManagerActivity reader;

    /**
     * Writes UTF-8 text under dir and creates missing parent folders first; name is appended to
     * dir as is, so it must be a path relative to the guide's folder.
     */
    private void write(String name, String text) throws Exception {
        File file = new File(dir + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Builds one m_content element of items.xml; the id fills both the title (for example "Titolo
     * D1", which the download dialog later shows) and sub_id, and landing becomes the landing
     * page.
     */
    private static String content(String type, String id, String url, int landing) {
        return "<m_content><type>" + type + "</type><title>Titolo " + id + "</title><sub_id>" + id + "</sub_id><url>"
                + url + "</url><landing_page>" + landing + "</landing_page></m_content>";
    }

    /**
     * Wraps one content in an item on page 1 with a fixed icon box from (10,10) to (20,20); the id
     * becomes the code that tap looks for.
     */
    private static String item(String type, String id, String url, int landing) {
        return "<item id=\"" + id + "\"><page>1</page><page_label>1</page_label><title>" + id + "</title>"
                + "<icon_name>icon_bg_right.png</icon_name><top_left><x>10</x><y>10</y></top_left>"
                + "<bottom_right><x>20</x><y>20</y></bottom_right><multimedia_content>"
                + content(type, id, url, landing) + "</multimedia_content></item>";
    }

    /**
     * Writes a one-entry index.xml for a media type folder, with the title and description the
     * note dialog shows ("Nota N1", "Spiegazione N1"); onDisk also writes the media file with one
     * byte so that the item has its file.
     */
    private void index(String folder, String id, String src, boolean onDisk) throws Exception {
        write(folder + "/index.xml", "<items><item id=\"" + id + "\"><src>" + src + "</src><title>Nota " + id
                + "</title><description>Spiegazione " + id + "</description></item></items>");
        if (onDisk) {
            write(folder + "/" + src, "x");
        }
    }

    /** The guide's folder as the synchronised book files leave it: blocks, items, indexes, media. */
    private void writeGuideFolder(String downloadUrl) throws Exception {
        // One block covering pages 1 to 40, which later appears as the only block in the download
        // manager.
        write("blocks.xml", "<blocks><block><fromPage>1</fromPage><toPage>40</toPage><label>Guida</label></block></blocks>");
        // All items sit on page 1; the ampersand in the download URL is escaped so the XML stays
        // well formed.
        write("items.xml", "<items>" + item("audio", "A1", "a1.wav", 1) + item("audio", "A2", "a2.wav", 1)
                + item("video", "V1", "v1.mp4", 1) + item("zoom", "Z1", "z1.png", 1) + item("go-to-page", "L1", "3", 3)
                + item("download", "D1", downloadUrl.replace("&", "&amp;"), 1) + item("note", "N1", "n1", 1)
                + item("quiz", "Q1", "q1/index.html", 1) + item("doc", "C1", "c1.pdf", 1)
                + item("gallery", "G1", "g1.jpg", 1) + item("update", "U1", "u1.html", 1)
                + item("link", "W1", "www.example.org", 1) + item("html5", "H1", "h1/index.html", 1)
                // One icon with two items: a link to page 5 and the note.
                + item("go-to-page", "L2", "5", 5).replace("</multimedia_content>", content("note", "N1", "n1", 1) + "</multimedia_content>")
                + "</items>");
        // A2's file is not downloaded yet.
        write("audio/index.xml", "<items><item id=\"A1\"><src>a1.wav</src></item><item id=\"A2\"><src>a2.wav</src></item></items>");
        // Only a1.wav is written: A2 is listed in the audio index but has no file, so tapping it
        // offers the download manager.
        write("audio/a1.wav", "x");
        // Records a1.wav as a page-1 asset, so deleting the block that covers page 1 removes that
        // file, as the audio test checks.
        write("assets.xml", "<assets><asset><localPath>audio/a1.wav</localPath><page>1</page><size>1</size></asset></assets>");
        index("video", "V1", "v1.mp4", true);
        index("zoom", "Z1", "z1.png", false);
        // The zoom index was written without a file; a real PNG from the server's book data is
        // copied in so the image dialog can decode a drawable.
        Files.copy(Paths.get("stubs/server/data/books/1001/zoom/z1.png"), Paths.get(dir + "zoom/z1.png"),
                StandardCopyOption.REPLACE_EXISTING);
        index("note", "N1", "n1", false);
        index("quiz", "Q1", "q1/index.html", true);
        index("doc", "C1", "c1.pdf", true);
        index("gallery", "G1", "g1.jpg", true);
        index("update", "U1", "u1.html", true);
        // One instrument whose execution path aa/index.html matches the file written under tools,
        // giving the reader's aa button a page to open.
        write("instruments.xml", "<instruments><instrument><label>Alta accessibilità</label><version>1</version>"
                + "<md5>m</md5><size>1</size><baseURL>http://host/</baseURL>"
                + "<relativePathExecution>aa/index.html</relativePathExecution></instrument></instruments>");
        write("tools/aa/index.html", "<html/>");
    }

    @Before
    public void openGuide() throws Exception {
        // A new test server for each test; storage access is granted and background tasks are made
        // to run inline before any activity starts.
        server = new ServerFixture();
        ServerFixture.grantStorage();
        ServerFixture.runTasksInline();
        dir = LocalFileStore.getBooksPath(USER, "guide");
        // The download item points at the server's getResource endpoint for the zoom image, so the
        // test can check that the link it gets back is a store/files URL with a ticket.
        writeGuideFolder(System.getProperty("scuolabook.server")
                + "/store/public/getResource/1001?relative_path=zoom/z1.png");
        // Registers a 65000 ms duration for a1.wav with the shadow media player, which needs
        // registered info to prepare a source; 65000 ms is what the player later shows as 1:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(dir + "audio/a1.wav")), new ShadowMediaPlayer.MediaInfo(65000, 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logged in with the library refreshed: its getHistory registers the device, which the
        // download item's getResource request needs.
        Walk.logIn(main, USER, ServerFixture.PASSWORD);
        ListView books = Walk.library(main);
        // Clicking the guide's library row makes the main activity start the reader, which is then
        // built from that recorded intent.
        books.getAdapter().getView(Walk.row(main, "guide"), null, books).performClick();
        reader = Robolectric.buildActivity(BookManagerActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        idle();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // The storage folder outlives the test in this sandbox: the fixture goes with it.
        try (Stream<Path> files = Files.walk(Paths.get(dir))) {
            // Files.walk lists a folder before its contents, so reverse order deletes files first
            // and each folder only once it is empty.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PdfReaderView pdf() {
        ViewGroup content = (ViewGroup) reader.findViewById(R.id.content_view);
        // Takes the topmost child of the content view as the PDF reader; screens opened later,
        // such as the download manager, are stacked above it in the same container.
        return (PdfReaderView) content.getChildAt(content.getChildCount() - 1);
    }

    private MultimediaLayerView layer() {
        // Returns the first multimedia layer among the page's layers, or null if there is none.
        ViewGroup layers = (ViewGroup) pdf().findViewById(R.id.layers);
        for (int i = 0; i < layers.getChildCount(); i++) {
            if (layers.getChildAt(i) instanceof MultimediaLayerView) {
                return (MultimediaLayerView) layers.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the page's icon of the item with this code (the layer's own item click). */
    private void tap(String code) {
        MultimediaLayerView layer = layer();
        // Matches each icon by the code of its first item, so the two-item icon is found as L2;
        // the child index is used as the adapter position, which holds while every icon is a child
        // of the layer. Every match is clicked.
        for (int i = 0; i < layer.getAdapter().getCount(); i++) {
            if (layer.getAdapter().getItem(i).getFirstItem().getCode().equals(code)) {
                layer.performItemClick(layer.getChildAt(i), i, i);
            }
        }
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogsOfZoomLinkNoteAndDownload() throws Exception {
        // Every item of page 1 has its icon on the page.
        assertEquals(View.VISIBLE, layer().getVisibility());
        // 14 items were written for page 1: A1, A2, V1, Z1, L1, D1, N1, Q1, C1, G1, U1, W1, H1 and
        // L2.
        assertEquals(14, layer().getChildCount());

        tap("Z1");
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom instanceof ImageDialog);
        // A decoded drawable shows that the image copied under zoom was found.
        assertTrue(((ImageView) zoom.findViewById(R.id.image)).getDrawable() != null);
        zoom.dismiss();

        tap("N1");
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note instanceof AdditionalContentDialog);
        assertEquals("Nota N1", text(note, R.id.title));
        assertEquals("Spiegazione N1", text(note, R.id.description));
        note.dismiss();

        // An icon with several items lists them; the chosen one opens.
        tap("L2");
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content);
        assertEquals(2, choices.getAdapter().getCount());
        // Position 1 is the note, since L2's go-to-page content comes first and the note was
        // appended after it.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        idle();
        assertEquals("Nota N1", text(ShadowDialog.getLatestDialog(), R.id.title));
        ShadowDialog.getLatestDialog().dismiss();

        tap("L1");
        Dialog link = ShadowDialog.getLatestDialog();
        assertTrue(link instanceof InternalLinkDialog);
        // L1 points to page 3, so its title mentions that page.
        assertTrue(text(link, R.id.title).contains("3"));
        // Go moves the reader to page 3, which the page number field then shows.
        link.findViewById(R.id.go_button).performClick();
        idle();
        assertEquals("3", ((EditText) reader.findViewById(R.id.page_number)).getText().toString());
        // Job 10: page 3 drawn, the back-to-page row stays and returns to the link's page.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.back_to_page_menu_item).getVisibility());
        reader.findViewById(R.id.back_to_page_menu_item).performClick();
        idle();
        assertEquals("1", ((EditText) reader.findViewById(R.id.page_number)).getText().toString());

        // The download item asks the store for the file's link, then opens it.
        tap("D1");
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof DownloadDialog);
        assertEquals("Titolo D1", text(download, R.id.title));
        download.findViewById(R.id.download_button).performClick();
        // The dialog closes once the link reply has been handled, so the test waits for that
        // before reading the started intent.
        ServerFixture.await("download link", () -> !download.isShowing());
        Intent open = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The VIEW intent carries the store's files URL with a ticket, not the getResource URL the
        // item holds.
        assertTrue(open.getDataString().contains("/store/files/1001/zoom/z1.png?ticket="));
        // Asked again: only the dialog now shown answers, so the link opens once.
        tap("D1");
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.download_button).performClick();
        ServerFixture.await("download link", () -> !again.isShowing());
        assertTrue(shadowOf(reader).getNextStartedActivity().getDataString().contains("/store/files/1001/zoom/z1.png?ticket="));
        // No further intent: the first dialog, already dismissed, does not open the link a second
        // time.
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void downloadFromADeviceNotYetRegisteredRegistersItAndRetries() throws Exception {
        // Another device id: the store answers the link request with 417 until it is registered.
        Settings.Secure.putString(reader.getContentResolver(), Settings.Secure.ANDROID_ID, "tablet-nuovo");
        tap("D1");
        Dialog download = ShadowDialog.getLatestDialog();
        download.findViewById(R.id.download_button).performClick();
        ServerFixture.await("download link", () -> !download.isShowing());
        assertTrue(shadowOf(reader).getNextStartedActivity().getDataString().contains("/store/files/1001/zoom/z1.png?ticket="));
    }

    @Test
    public void webPagesVideoAndAccessibleEdition() throws Exception {
        ShadowActivity screen = shadowOf(reader);
        Intent web = null;
        // Quiz, doc, gallery, update and link items all open the JavaScript web view activity with
        // the book reference, page 1 and the serialised item whose code matches the tapped one.
        for (String code : new String[] {"Q1", "C1", "G1", "U1", "W1"}) {
            tap(code);
            web = screen.getNextStartedActivity();
            assertEquals(JavascriptWebviewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals("guide", web.getStringExtra("book_ref"));
            assertEquals(1, web.getIntExtra("current_page", 0));
            assertEquals(code, ((MediaItem) web.getSerializableExtra("multimedia_content")).getCode());
        }
        // The web link opens in that page, the quiz on the bundled quiz start page with its folder.
        assertEquals("http://www.example.org", loaded(Robolectric.buildActivity(JavascriptWebviewActivity.class, web)
                .create().get().findViewById(R.id.webview)));
        tap("Q1");
        JavascriptWebviewActivity quiz = Robolectric.buildActivity(JavascriptWebviewActivity.class,
                screen.getNextStartedActivity()).create().get();
        String loaded = shadowOf((WebView) quiz.findViewById(R.id.webview)).getLastLoadedUrl();
        // The quiz loads the bundled quiz.html with the URL-encoded folder, the item code and the
        // book reference as query parameters; on failure the assertion message shows the URL that
        // was loaded.
        assertTrue(loaded, loaded.endsWith("/quiz.html?path=" + URLEncoder.encode(dir + "/quiz", "UTF8") + "&id=Q1&idbook=guide"));

        tap("H1");
        Intent html5 = screen.getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), html5.getComponent().getClassName());
        // HTML5 items open the plain web view activity with a file URL built from dir, the type
        // folder and the item's url.
        assertEquals("file://" + dir + "html5/h1/index.html", html5.getStringExtra("url"));
        assertEquals("file://" + dir + "html5/h1/index.html", loaded(Robolectric.buildActivity(WebviewActivity.class, html5)
                .setup().get().getWindow().getDecorView()));

        // The video goes to a player through the app's file provider, whose root is the external
        // storage (under Robolectric, set to the one holding the app's Download folder).
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.storageDir).getParent().getParent());
        tap("V1");
        Intent video = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        // The player must be allowed to read the content URI, so the read-permission flag bit has
        // to be set.
        assertTrue((video.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider path encodes the user name with Uri.encode and then follows the guide's
        // folder down to v1.mp4.
        assertEquals("content://com.melvaren.scuolabook.com.melvaren.scuolabook.adapter/external_files/Download/scuolabook/"
                + Uri.encode(USER) + "/books/guide/video/v1.mp4", video.getDataString());

        // The left menu's aa button opens the accessible edition at the page shown.
        View aa = reader.findViewById(R.id.aa_book_menu_item);
        assertEquals(View.VISIBLE, aa.getVisibility());
        aa.performClick();
        Intent edition = screen.getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), edition.getComponent().getClassName());
        // The url extra is the bare path with the page fragment; the web view adds the file scheme
        // when it loads it, as the next assertion shows.
        assertEquals(dir + "tools/aa/index.html#page/1", edition.getStringExtra("url"));
        assertEquals("file://" + dir + "tools/aa/index.html#page/1", loaded(Robolectric.buildActivity(WebviewActivity.class,
                edition).setup().get().getWindow().getDecorView()));
        // Below SDK 29 the same pages open in the Crosswalk view.
        edition.setClass(reader, XWalkEmbedded.class);
        assertEquals("file://" + dir + "tools/aa/index.html#page/1", loaded(Robolectric.buildActivity(XWalkEmbedded.class,
                edition).setup().get().findViewById(R.id.xwalkview)));
    }

    /** The url last loaded by the web view inside this view. */
    private static String loaded(View view) {
        // Searches depth first: a WebView answers with its last loaded URL, a group tries its
        // children in order and stops at the first non-null answer, and any other view gives null.
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        String url = null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && url == null; i++) {
            url = loaded(((ViewGroup) view).getChildAt(i));
        }
        return url;
    }

    @Test
    public void audioPlaysInALayerAndAMissingAssetOffersTheDownloadManager() throws Exception {
        tap("A1");
        ViewGroup layers = (ViewGroup) pdf().findViewById(R.id.layers);
        // The new player is added as the last child of the layers.
        AudioPlayerView first = (AudioPlayerView) layers.getChildAt(layers.getChildCount() - 1);
        // Tapped again, the new player takes the place of the first one.
        tap("A1");
        // The second tap removes the first player from the layers, so only one audio player is
        // shown at a time.
        assertNull(first.getParent());
        AudioPlayerView player = (AudioPlayerView) layers.getChildAt(layers.getChildCount() - 1);
        assertEquals("Titolo A1", ((TextView) player.findViewById(R.id.title)).getText().toString());
        // The 65000 ms registered in openGuide gives one minute and five seconds.
        assertEquals("1:05", ((TextView) player.findViewById(R.id.total_duration)).getText().toString());
        player.findViewById(R.id.close_button).performClick();
        idle();
        // Close removes the player from the layers.
        assertNull(player.getParent());

        tap("A2");
        Dialog missing = ShadowDialog.getLatestDialog();
        assertTrue(missing instanceof DownloadManagerDialog);
        // Go opens the download manager, which is pushed as the top child of the content view.
        missing.findViewById(R.id.go_button).performClick();
        idle();
        ViewGroup content = (ViewGroup) reader.findViewById(R.id.content_view);
        // Job 9: deleting the downloaded block removes the files its download wrote.
        BlockDownloadView block = ((DownloadManagerView) content.getChildAt(content.getChildCount() - 1)).getBlockDownloadViews().get(0);
        block.findViewById(R.id.archive_button).performClick();
        // The deletion happens only after the confirmation dialog's yes button is pressed.
        block.getConfirmDialog().findViewById(R.id.button_yes).performClick();
        assertFalse(new File(dir + "audio/a1.wav").exists());
    }
}
