/*
 * Builds a sync request body for one note and one deleted bookmark. It then reads the body back
 * with the cloud parser, to check that the note's fields survive the XML round trip and that the
 * delete action is written.
 */
package com.melvaren.scuolabook.auth;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.builder.BookItemFactory;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.parse.CloudParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlRequestBuilderTest {

    private final UserAccount user = new UserAccount("mario", "Mario Rossi", "secret", "", "S1");
    private final BookEntry book = new BookEntry(user, BookEntry.BookSource.SB, "ref1", "Storia", "Autore", "Editore",
            120, 2.5f, 1, 3, 0, 1, 1, 1, 1, 1, 0, "pdf", "drm");

    @Test
    public void deltaCommitWritesNotesAndDeletes() throws Exception {
        // The note sits on page 4 at x 0.25 and y 0.5.
        ScoreEntry note = new BookItemFactory().newScoreEntry(book, 4, 0.25f, 0.5f);
        // The label holds both < and &, so reading back the exact text shows the builder escapes
        // XML special characters.
        note.setLabel("a < b & c");
        note.setAnnotationId(77);
        note.setVersion(3);
        Bookmark gone = new Bookmark(book, 9, "vecchio");
        gone.setAction(Annotation.Action.DELETE);
        List<Annotation> items = new ArrayList<>();
        items.add(note);
        items.add(gone);

        // Passing "delta" as the mode should appear verbatim as the modus element.
        String body = new XmlRequestBuilder().buildRequest(user, book, "delta", items);

        assertTrue(body, body.contains("<modus>delta</modus>"));
        assertTrue(body, body.contains("<action>delete</action>"));
        // The note was added to the list first, so it is expected to be the first item the parser
        // returns.
        ScoreEntry read = (ScoreEntry) new CloudParser().parseCloud(body).get(0);
        assertEquals("a < b & c", read.getLabel());
        assertEquals(77, read.getAnnotationId());
        assertEquals(3, read.getVersion());
        assertEquals(0.25f, read.getX(), 0.001f);
    }
}
