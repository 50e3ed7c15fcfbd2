/*
 * Checks how the response parser turns server XML into data. readTopics turns a library reply into
 * product entries, readQuizInfo turns an item or error reply into a tag-to-text map, readBookInfo
 * keys each field by its name attribute, and hasBook tells apart replies by an errorMessage
 * element. Each test feeds an inline XML string and asserts on the result, with no network or
 * files involved.
 */
package com.melvaren.scuolabook.auth;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.model.ProductInfo;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerResponseParserTest {

    private final ServerResponseParser parser = new ServerResponseParser();

    @Test
    public void lightLibraryGivesAppReleaseThenBooks() throws Exception {
        // The app release entry comes first with type 0, then one entry of type 1 per book. A
        // book's ref comes from its id, and its version comes from version, not bookVersion, so
        // the expected version is "7", not "2".
        List<ProductInfo> topics = parser.readTopics("<library><androidAppRelease>3.1</androidAppRelease>"
                + "<books><book><id>ref1</id><version>7</version><bookVersion>2</bookVersion></book></books></library>");

        assertEquals(2, topics.size());
        assertEquals(0, topics.get(0).getType());
        assertEquals("3.1", topics.get(0).getVersion());
        assertEquals(1, topics.get(1).getType());
        assertEquals("ref1", topics.get(1).getRef());
        assertEquals("7", topics.get(1).getVersion());

        // an indented books element gives one entry per book
        assertEquals(2, parser.readTopics("<library><books>\n  <book><id>ref1</id></book>\n  <book><id>ref2</id></book>\n</books></library>").size());
    }

    @Test
    public void resourceInfoErrorWinsOverItem() throws Exception {
        // Each child of item is returned under its own tag name.
        Map<String, String> info = parser.readQuizInfo("<item><downloadURL>http://h/f.pdf</downloadURL><activationKey>K</activationKey>"
                + "<md5>abc</md5></item>");
        assertEquals("http://h/f.pdf", info.get("downloadURL"));
        assertEquals("K", info.get("activationKey"));

        // When an error element is present, its fields are returned and the item's fields are left
        // out, even though the item comes after it.
        Map<String, String> error = parser.readQuizInfo("<reply><error><code>E</code><errorCode>412</errorCode></error>"
                + "<item><downloadURL>http://h/f.pdf</downloadURL></item></reply>");
        assertEquals("412", error.get("errorCode"));
        assertFalse(error.containsKey("downloadURL"));
    }

    @Test
    public void loginFieldsAndErrorMessage() throws Exception {
        Map<String, String> fields = parser.readBookInfo("<result><field name=\"errorCode\">0</field>"
                + "<field name=\"sessionId\">S1</field><field name=\"completeName\">Mario Rossi</field></result>");
        assertEquals("0", fields.get("errorCode"));
        assertEquals("S1", fields.get("sessionId"));
        assertEquals("Mario Rossi", fields.get("completeName"));
        // hasBook is expected true when the reply carries an errorMessage element and false when
        // it has none.
        assertTrue(parser.hasBook("<cloud><errorMessage>no</errorMessage></cloud>"));
        assertFalse(parser.hasBook("<cloud><modus>all</modus></cloud>"));
    }
}
