/*
 * Drives FileDownloadTask end to end against real HTTP servers and checks how a finished download
 * is verified and unpacked. ServerFixture supplies the app server and the injector that gives the
 * DownloadService and FileStore. download() adds a throwaway local host that answers every request
 * with fixed bytes. Results come back through Outcome, and each test polls it with
 * ServerFixture.await until a file or an error code arrives, so Outcome must be reset between two
 * downloads in the same test.
 */
package com.melvaren.scuolabook.network2;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.DownloadService;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.builder.AttachmentFactory;
import com.melvaren.scuolabook.callback.TokenCallback;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.network.FileDownloadTask;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private ServerFixture server;
    /**
     * Created only by download(), so it stays null in tests that use the app server alone;
     * tearDown checks for that.
     */
    private HttpServer files;
    private final Outcome outcome = new Outcome();

    @Before
    public void setUp() throws Exception {
        server = new ServerFixture();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (files != null) {
            files.stop(0);
        }
    }

    /** A zip of one entry, as a book's plus or quiz comes. */
    private static byte[] zip(String entry, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(data);
        }
        return bytes.toByteArray();
    }

    /** Downloads these bytes, served from a local file host, as the zip file.zip into folder. */
    private BookFile download(String folder, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress to
        // build the attachment's URL.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            // The declared length equals the bytes sent, so a truncated body still arrives as a
            // complete response and any failure has to come from checking the zip itself.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        FileStore store = ServerFixture.injector().getInstance(FileStore.class);
        BookFile file = new AttachmentFactory(store).newUrlAttachment(folder, BookFile.FileType.QUIZ, "file.zip",
                "http://127.0.0.1:" + files.getAddress().getPort() + "/file.zip");
        new FileDownloadTask(ServerFixture.injector().getInstance(DownloadService.class), store, outcome, false).start(file);
        // Outcome.error stays 0 until onError runs, so a leftover error from an earlier download
        // would end this wait at once.
        ServerFixture.await("download", () -> outcome.file != null || outcome.error != 0);
        return file;
    }

    @Test
    public void fileWithAWrongMd5IsDeletedAndReportedCorrupted() throws Exception {
        FileStore store = ServerFixture.injector().getInstance(FileStore.class);
        File dir = Files.createTempDirectory("dl").toFile();
        BookFile cover = new AttachmentFactory(store).newUrlAttachment(dir.getPath() + "/", BookFile.FileType.LOW_RES_IMAGE,
                "cover.png", System.getProperty("scuolabook.server") + "/store/covers/1001/cover.png");
        cover.setUrl("00000000000000000000000000000000");

        new FileDownloadTask(ServerFixture.injector().getInstance(DownloadService.class), store, outcome, false).start(cover);
        ServerFixture.await("download", () -> outcome.file != null || outcome.error != 0);

        // Errors are reported as string resource ids; this download is expected to give
        // file_corrupted and to leave no file behind.
        assertEquals(R.string.file_corrupted, outcome.error);
        assertFalse(new File(cover.getFullPath()).exists());
    }

    @Test
    public void zipsAreUnpackedOnlyWholeAndOnlyIntoTheirFolder() throws Exception {
        // A zip cut off halfway through its one entry, as a broken transfer leaves it: an error.
        byte[] data = new byte[8192];
        // The seeded generator gives the same bytes on each run, and random bytes hardly compress,
        // so halving the zip cuts inside the entry's data.
        new Random(1).nextBytes(data);
        byte[] whole = zip("quiz/index.xml", data);
        download(Files.createTempDirectory("dl").toFile().getPath() + "/", Arrays.copyOf(whole, whole.length / 2));
        assertEquals(R.string.error_code_500, outcome.error);

        // An entry under a folder named as one above the book's folder (books): nothing lands
        // outside the book's folder.
        files.stop(0);
        // The first host is stopped because download() replaces the files field and tearDown stops
        // only the last one. The error is cleared so the wait in the next download cannot end on
        // the first half's result.
        outcome.error = 0;
        download(LocalFileStore.getBooksPath(ServerFixture.USER, "1003"), zip("images/books/z.png", data));
        assertEquals(0, outcome.error);
        // Success, error 0, is required as well, so the entry is unpacked, just not at this path
        // under the user's root.
        assertFalse(new File(LocalFileStore.getRootPath(ServerFixture.USER + "/images/books/z.png")).exists());
    }

    /**
     * Records only what the assertions read: the delivered file and the last error code. Progress,
     * cancel and forced logout are ignored.
     */
    static class Outcome implements TokenCallback {
        BookFile file;
        int error;

        @Override
        public void onTokenReceived(BookFile file) {
            this.file = file;
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onRequestCancelled() {
        }

        @Override
        public void onError(int errorType) {
            error = errorType;
        }

        @Override
        public void onForceLogout() {
        }
    }
}
