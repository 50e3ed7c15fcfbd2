/*
 * Feeds CloudParser hand-written sync replies and checks how the XML maps onto a ParseResult. A
 * reply carries header fields plus a list of items, each typed by its type element. The parser is
 * expected to build one annotation per item in reply order, apply the shared page, revision and
 * committer fields to each one, and throw ContentException when the reply holds an errorMessage
 * instead.
 */
package com.melvaren.scuolabook.parse;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.exception.ContentException;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.ParseResult;
import com.melvaren.scuolabook.model.QuizAnswer;
import com.melvaren.scuolabook.model.ScoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudParserTest {

    /**
     * Common fields put into every item, so the loop below can check them for all four items at
     * once.
     */
    private static final String HEAD = "<page>4</page><revision>3</revision><date>2026-11-30 09:15:00</date><lastCommitter>mario</lastCommitter>";

    @Test
    public void replyItemsBecomeSyncedAnnotations() throws Exception {
        String reply = "<cloud><modus>all</modus><timestamp>2026-12-01 10:00:00</timestamp><bookId>ref1</bookId><items>\n"
                + "<item><type>note</type>" + HEAD + "<id>77</id><x>0.25</x><y>0.5</y><text>da ripassare</text></item>\n"
                + "<item><type>bookmark</type>" + HEAD + "<label>Capitolo 2</label></item>\n"
                + "<item><type>image</type>" + HEAD + "<urlImage>http://h/d.png</urlImage><md5Image>abc</md5Image></item>\n"
                + "<item><type>quiz-result</type>" + HEAD + "<quizsetId>q1</quizsetId><result>B</result><isQuizsetDelivered>true</isQuizsetDelivered></item>\n"
                + "</items></cloud>";

        ParseResult result = new CloudParser().parseCloud(reply);

        assertEquals("all", result.getMode());
        // The header maps as asserted: modus to getMode, bookId to getUrl and timestamp to
        // getVersion.
        assertEquals("ref1", result.getUrl());
        assertEquals("2026-12-01 10:00:00", result.getVersion());
        assertEquals(4, result.size());
        for (Annotation item : result) {
            assertEquals(4, item.getPage());
            assertEquals(3, item.getVersion());
            // Every parsed item is expected to come back marked synced.
            assertTrue(item.isSynced());
            assertEquals("mario", item.getLastCommitter());
        }
        ScoreEntry note = (ScoreEntry) result.get(0);
        assertEquals(77, note.getAnnotationId());
        assertEquals(0.25f, note.getX(), 0.001f);
        assertEquals(0.5f, note.getY(), 0.001f);
        assertEquals("da ripassare", note.getLabel());
        assertEquals("Capitolo 2", ((Bookmark) result.get(1)).getLabel());
        // The image and quiz items map as asserted: urlImage to getTitle, md5Image to getPath,
        // quizsetId to getQuestion, result to getAnswer and isQuizsetDelivered to isCorrect.
        DrawingAnnotation drawing = (DrawingAnnotation) result.get(2);
        assertEquals("http://h/d.png", drawing.getTitle());
        assertEquals("abc", drawing.getPath());
        QuizAnswer answer = (QuizAnswer) result.get(3);
        assertEquals("q1", answer.getQuestion());
        assertEquals("B", answer.getAnswer());
        assertTrue(answer.isCorrect());
    }

    @Test(expected = ContentException.class)
    public void errorMessageReplyThrows() throws Exception {
        new CloudParser().parseCloud("<cloud><errorMessage>Sessione non valida</errorMessage></cloud>");
    }
}
