/*
 * Lays out book folders on local storage and reads them back through the readers. SpineXmlReader
 * reads page labels and sections, ContentLoader joins blocks, items, audio index and assets into
 * sections, InstrumentsLoader merges old and new instrument lists, and BooksParser builds book
 * entries from a history reply. Every test first writes its XML files with the shared store into
 * one user-and-book folder, then builds a reader over that store. The *_new.xml files show how a
 * newer list overrides or complements the stored one.
 */
package com.melvaren.scuolabook.builder;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntryList;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.CommentList;
import com.melvaren.scuolabook.model.IdNameMap;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.SectionList;
import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.parse.BooksParser;
import com.melvaren.scuolabook.parse.SpineXmlReader;
import com.melvaren.scuolabook.storage.LocalFileStore;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reads a small book folder the way the app lays it out (see StoragePaths and LocalFileStore). */
@RunWith(RobolectricTestRunner.class)
public class BookFolderReadersTest {

    private final LocalFileStore store = new LocalFileStore();
    /**
     * The folder for user "mario" and book "ref1"; file names are appended to it directly.
     */
    private final String dir = LocalFileStore.getBooksPath("mario", "ref1");

    /**
     * Fails the test at once if the store cannot write the file, so later failures are not caused
     * by a missing file.
     */
    private void write(String name, String xml) {
        assertTrue(store.writeText(dir + name, xml));
    }

    @Test
    public void spineGivesPageLabelsAndSortedSections() {
        // Sections are listed out of page order and one is nested, to exercise sorting and
        // flattening.
        write("spine.xml", "<spine><labels><label><page>1</page><page_label>I</page_label></label>"
                + "<label><page>2</page><page_label>1</page_label></label></labels>"
                + "<sections><section><page>5</page><title>Cap 2</title></section>"
                + "<section><page>2</page><title>Cap 1</title><section><page>3</page><title>1.1</title></section></section>"
                + "</sections></spine>");
        SpineXmlReader reader = new SpineXmlReader(store);
        IdNameMap labels = reader.readPageLabels(dir);
        // Labels map both ways: page 1 has label "I", and label "1" belongs to page 2.
        assertEquals("I", labels.findName(1));
        assertEquals(2, labels.findId("1"));

        // The nested section is flattened into the list, and all are ordered by page: Cap 1 (page
        // 2), 1.1 (page 3), Cap 2 (page 5).
        CommentList sections = reader.readSections(dir);
        assertEquals(3, sections.size());
        assertEquals("Cap 1", sections.get(0).getText());
        assertEquals("1.1", sections.get(1).getText());
        assertEquals(1, sections.get(1).getPosition());
        assertEquals("Cap 2", sections.get(2).getText());
        // a reader built without a store reads through a local one
        assertEquals(3, new SpineXmlReader(null).readSections(dir).size());
    }

    @Test
    public void blocksItemsAndAssetsAreJoinedIntoSections() {
        // Two blocks split the book at page 10; each becomes one section.
        write("blocks.xml", "<blocks><block><fromPage>1</fromPage><toPage>10</toPage><label>Unita 1</label></block>"
                + "<block><fromPage>11</fromPage><toPage>20</toPage><label>Unita 2</label></block></blocks>");
        // Item i1 on page 3 carries audio sub id A1, and item i2 on page 12 carries quiz Q1, so
        // each lands in a different block.
        write("items.xml", "<items>"
                + "<item id=\"i1\"><page>3</page><page_label>3</page_label><title>t</title><icon_name>ico_audio_left.png</icon_name>"
                + "<top_left><x>0.1</x><y>0.2</y></top_left><bottom_right><x>0.3</x><y>0.4</y></bottom_right>"
                + "<multimedia_content><m_content><type>audio</type><title>Ascolta</title><sub_id>A1</sub_id><url>a1.mp3</url></m_content></multimedia_content></item>"
                + "<item id=\"i2\"><page>12</page><page_label>12</page_label><title>t</title><icon_name>ico_quiz_right.png</icon_name>"
                + "<top_left><x>0.1</x><y>0.2</y></top_left><bottom_right><x>0.3</x><y>0.4</y></bottom_right>"
                + "<multimedia_content><m_content><type>quiz</type><title>Verifica</title><sub_id>Q1</sub_id><url>q1</url></m_content></multimedia_content></item>"
                + "</items>");
        // The audio index links sub id A1 to the file a1.mp3.
        write("audio/index.xml", "<items><item id=\"A1\"><src>a1.mp3</src><description>Audio</description></item></items>");
        // A single asset of 2048 bytes on page 3 belongs to the first block only.
        write("assets.xml", "<assets><asset><localPath>audio/a1.mp3</localPath><page>3</page><version>1</version>"
                + "<size>2048</size><remoteUrl>http://host/a1.mp3</remoteUrl><mimetype>audio/mpeg</mimetype><md5>x</md5></asset></assets>");

        SectionList sections = new ContentLoader(store).loadContents(dir);

        assertEquals(2, sections.size());
        Section first = sections.get(0);
        assertEquals("Unita 1", first.getTitle());
        // Page 3 of the first block holds the one item, which counts as audio.
        assertEquals(1, first.pagesAt(3).size());
        assertEquals(1, first.audioCount());
        // The value equals the summed asset sizes of the block: 2048 here, and 0 for the second
        // block, which has no assets.
        assertEquals(2048, first.getLastViewed());
        MediaItem audio = first.pagesAt(3).get(0).getFirstItem();
        assertEquals(2048, audio.getTotalSize());
        // The item's url is resolved inside the book folder, as dir plus the asset's localPath.
        assertEquals(dir + "audio/a1.mp3", audio.getUrl());
        // The asset file was never written, so the item is not reported as downloaded.
        assertFalse(audio.areAllDownloaded());
        Section second = sections.get(1);
        assertEquals(1, second.getQuizEntries().size());
        assertEquals(0, second.getLastViewed());
    }

    @Test
    public void anAssetTheNewAssetsNoLongerListKeepsTheBlock() {
        write("blocks.xml", "<blocks><block><fromPage>1</fromPage><toPage>10</toPage><label>Unita 1</label></block></blocks>");
        // An item with an empty multimedia_content still yields a page entry.
        write("items.xml", "<items><item id=\"i1\"><page>3</page><icon_name>ico_audio_left.png</icon_name><multimedia_content/></item></items>");
        String asset = "<asset><localPath>audio/%s</localPath><page>3</page><version>1</version><size>100</size></asset>";
        write("assets.xml", "<assets>" + String.format(asset, "a.mp3") + String.format(asset, "b.mp3") + "</assets>");
        // The new list drops b.mp3, but the block is still sized from both entries of assets.xml:
        // 100 + 100 = 200.
        write("assets_new.xml", "<assets>" + String.format(asset, "a.mp3") + "</assets>");

        Section block = new ContentLoader(store).loadContents(dir).get(0);
        assertEquals(1, block.pagesAt(3).size());
        assertEquals(200, block.getLastViewed());
    }

    @Test
    public void newInstrumentsReplaceTheOldOnesAndChangedOnesAreHidden() {
        // Template for one instrument, filled with label, version and execution path.
        String instrument = "<instrument><label>%s</label><version>%d</version><md5>m</md5><size>10</size>"
                + "<baseURL>http://host/</baseURL><relativePathExecution>%s</relativePathExecution></instrument>";
        write("instruments.xml", "<instruments>" + String.format(instrument, "Dizionario", 1, "diz/index.html") + "</instruments>");
        TaskList only = new InstrumentsLoader(store).loadInstruments(dir);
        assertEquals(1, only.size());
        // The full path is the book folder plus "tools/" plus relativePathExecution.
        assertEquals(dir + "tools/diz/index.html", only.get(0).getFullPath());

        // The new list raises Dizionario from version 1 to 2 and adds Atlante.
        write("instruments_new.xml", "<instruments>" + String.format(instrument, "Dizionario", 2, "diz/index.html")
                + String.format(instrument, "Atlante", 1, "atl/index.html") + "</instruments>");
        TaskList merged = new InstrumentsLoader(store).loadInstruments(dir);
        assertEquals(2, merged.size());
        // The first merged entry carries Dizionario's new version 2, read back through getYear.
        assertEquals(2, merged.get(0).getYear());
        // Both entry files are written so that availability depends only on the version change,
        // not on a missing file.
        store.writeText(merged.get(0).getFullPath(), "<html/>");
        store.writeText(merged.get(1).getFullPath(), "<html/>");
        // Dizionario changed version, so it is hidden even though its file exists; Atlante is new
        // and is shown.
        assertFalse(merged.get(0).isAvailable());
        assertTrue(merged.get(1).isAvailable());
    }

    @Test
    public void historyBuildsTheUsersBooksWithTheirFiles() throws Exception {
        final UserAccount account = new UserAccount(1, "mario", "Mario", "", "", "", true, false, 0, "S1");
        // A dynamic proxy stands in for the session: getAccount returns the account, and every
        // other method returns null.
        AccountSession session = (AccountSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AccountSession.class}, (proxy, method, args) ->
                        method.getName().equals("getAccount") ? account : null);
        // A history reply with one book. Its weight uses a decimal comma, plusFileURL is empty,
        // and the two images carry versions 4 and 5.
        String history = "<result><book>"
                + "<field name=\"bookId\">9788800</field><field name=\"title\">Storia</field>"
                + "<field name=\"author\">Rossi</field><field name=\"publisher\">Editore</field>"
                + "<field name=\"numPages\">200</field><field name=\"weight\">12,5</field>"
                + "<field name=\"version\">3</field><field name=\"bookVersion\">2</field><field name=\"plusVersion\"></field>"
                + "<field name=\"spineVersion\">1</field><field name=\"itemsVersion\">1</field><field name=\"blocksVersion\">1</field>"
                + "<field name=\"instrumentsVersion\">1</field><field name=\"assetsVersion\">1</field><field name=\"quizVersion\">1</field>"
                + "<field name=\"fileFormat\">pdf</field><field name=\"bookFormat\">SBI</field><field name=\"DRMType\">drm</field>"
                + "<field name=\"bookFileURL\" size=\"5000\" md5=\"abc\">http://host/get?relative_path=books/9788800.pdf</field>"
                + "<field name=\"plusFileURL\" size=\"0\" md5=\"\"></field>"
                + "<field name=\"image\" version=\"4\">http://host/img/cover.jpg</field>"
                + "<field name=\"image700\" version=\"5\">http://host/img/cover700.jpg</field>"
                + "</book></result>";

        BookEntryList books = new BooksParser(session, store).parseBooks(history);

        assertEquals(1, books.size());
        BookEntry book = books.get(0);
        assertEquals("9788800", book.getKey());
        assertEquals("Storia", book.getTitle());
        // "12,5" is read as 12.5 megabytes, so the comma is accepted as a decimal separator.
        assertEquals(12.5f, book.getMegabytes(), 0.001f);
        // bookFormat SBI marks the book as coming from the SBI source.
        assertTrue(book.isSbiSource());
        assertEquals(LocalFileStore.getBooksPath("mario", "9788800"), book.getCurrentLicence().getFolder());
        // The file name is the last segment of the relative_path in the download URL.
        assertEquals("9788800.pdf", book.getCurrentLicence().getFileName());
        // The empty plusFileURL gives no plus file, so the old licence is null.
        assertNull(book.getOldLicence());
        assertEquals("cover.jpg", book.getPendingLicence().getFileName());
        // Rank comes from the low-res image version (4) and order from the image700 version (5).
        assertEquals(4, book.getRank());
        assertEquals(5, book.getOrder());
        assertTrue(book.isComplete());
        // no activation key has been fetched yet: the book is not licensed
        assertFalse(book.isLicensed());
    }
}
