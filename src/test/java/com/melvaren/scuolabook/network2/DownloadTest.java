package com.melvaren.scuolabook.network2;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.DownloadService;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.builder.AttachmentFactory;
import com.melvaren.scuolabook.callback.TokenCallback;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.network.BookDownloadTask2;
import com.melvaren.scuolabook.storage.FileStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private ServerFixture server;
    private final Outcome outcome = new Outcome();

    @Before
    public void setUp() throws Exception {
        server = new ServerFixture();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void fileWithAWrongMd5IsDeletedAndReportedCorrupted() throws Exception {
        FileStore store = ServerFixture.injector().getInstance(FileStore.class);
        File dir = Files.createTempDirectory("dl").toFile();
        BookFile cover = new AttachmentFactory(store).newUrlAttachment(dir.getPath() + "/", BookFile.FileType.LOW_RES_IMAGE,
                "cover.png", System.getProperty("scuolabook.server") + "/store/covers/1001/cover.png");
        cover.setUrl("00000000000000000000000000000000");

        new BookDownloadTask2(ServerFixture.injector().getInstance(DownloadService.class), store, outcome, false).start(cover);
        ServerFixture.await("download", () -> outcome.file != null || outcome.error != 0);

        assertEquals(R.string.file_corrupted, outcome.error);
        assertFalse(new File(cover.getFullPath()).exists());
    }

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
        public void onReload() {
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
