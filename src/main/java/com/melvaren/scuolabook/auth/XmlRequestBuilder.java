/*
 * Serializes annotations into the XML commit body with the platform XmlSerializer. Each public
 * method collects a user, session id, book id and timestamp and hands them to build. build writes
 * the header elements in a fixed order, then one item element per annotation through writeItem.
 * tag writes every leaf and drops null values, so optional header fields simply vanish. The class
 * holds no fields, so calls share no state.
 */
package com.melvaren.scuolabook.auth;

import android.util.Base64;
import android.util.Xml;

import com.google.inject.Singleton;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.QuizAnswer;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.storage.ViewUtils;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

/**
 * Writes the commit body, the mirror of what CloudParser reads back:
 * <pre>
 * &lt;cloud&gt;&lt;modus&gt;delta|single&lt;/modus&gt;&lt;user/&gt;&lt;sessionId/&gt;&lt;deviceToken/&gt;&lt;bookId/&gt;&lt;timestamp/&gt;
 *   &lt;items&gt;&lt;item&gt;&lt;type&gt;note|bookmark|image|quiz-result&lt;/type&gt;&lt;action&gt;add|update|delete&lt;/action&gt;
 *     &lt;page/&gt;&lt;revision/&gt;&lt;date&gt;yyyy-MM-dd HH:mm:ss&lt;/date&gt;&lt;lastCommitter/&gt;
 *     bookmark &lt;label/&gt;; image &lt;dataImage&gt;base64&lt;/dataImage&gt;&lt;md5Image/&gt;;
 *     note &lt;id/&gt;&lt;x/&gt;&lt;y/&gt;&lt;text/&gt;; quiz &lt;quizsetId/&gt;&lt;result/&gt;&lt;isQuizsetDelivered/&gt;
 *   &lt;/item&gt;&lt;/items&gt;&lt;/cloud&gt;
 * </pre>
 * The user's identity travels in the body, because the commit URL has no query.
 */
@Singleton
public class XmlRequestBuilder implements RequestBuilder {

	/**
	 * Values print through String.valueOf, so a revision of 3 becomes "3" and a boolean becomes
	 * "true". Only a null reference is skipped, so a zero number still writes an element.
	 */
	private void tag(XmlSerializer xml, String name, Object value) throws IOException {
		// Absent values are left out, as CloudParser skips empty elements.
		if (value == null) {
			return;
		}
		xml.startTag("", name).text(String.valueOf(value)).endTag("", name);
	}

	private void writeItem(XmlSerializer xml, Annotation item) throws IOException {
		xml.startTag("", "item");
		tag(xml, "type", Annotation.AnnotationType.getKey(item.getType()));
		tag(xml, "action", Annotation.Action.getName(item.getAction()));
		tag(xml, "page", item.getPage());
		tag(xml, "revision", item.getVersion());
		tag(xml, "date", ViewUtils.formatDate(item.getDate()));
		tag(xml, "lastCommitter", item.getLastCommitter());
		// Only these four types add fields; any other type gets just the common elements above.
		// Each cast relies on getType matching the object's class, or it throws
		// ClassCastException.
		switch (item.getType()) {
			case BOOKMARK:
				tag(xml, "label", ((Bookmark) item).getLabel());
				break;
			case DRAWING:
				byte[] data = ((DrawingAnnotation) item).getData();
				// A drawing without data gets neither image element. NO_WRAP keeps the Base64 text
				// on one line, and the MD5 is taken over the raw bytes, not the Base64 text.
				if (data != null) {
					tag(xml, "dataImage", Base64.encodeToString(data, Base64.NO_WRAP));
					tag(xml, "md5Image", ViewUtils.md5Hex(data));
				}
				break;
			case ANNOTATION:
				ScoreEntry note = (ScoreEntry) item;
				// A note the server has not numbered yet (id 0) goes without an id.
				tag(xml, "id", note.getAnnotationId() == 0 ? null : note.getAnnotationId());
				tag(xml, "x", note.getX());
				tag(xml, "y", note.getY());
				tag(xml, "text", note.getLabel());
				break;
			case QUIZ_ANSWER:
				QuizAnswer answer = (QuizAnswer) item;
				tag(xml, "quizsetId", answer.getQuestion());
				tag(xml, "result", answer.getAnswer());
				tag(xml, "isQuizsetDelivered", answer.isCorrect());
				break;
		}
		xml.endTag("", "item");
	}

	private String build(String user, String sessionId, String bookId, String timestamp, String mode,
						 List<Annotation> annotations) {
		try {
			StringWriter writer = new StringWriter();
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(writer);
			// Passing null for standalone leaves that attribute out of the XML declaration.
			xml.startDocument("UTF-8", null);
			xml.startTag("", "cloud");
			tag(xml, "modus", mode);
			tag(xml, "user", user);
			tag(xml, "sessionId", sessionId);
			// The device token is read from ViewUtils on every build, not passed in by callers.
			tag(xml, "deviceToken", ViewUtils.getDeviceToken());
			tag(xml, "bookId", bookId);
			tag(xml, "timestamp", timestamp);
			xml.startTag("", "items");
			for (Annotation item : annotations) {
				writeItem(xml, item);
			}
			xml.endTag("", "items");
			xml.endTag("", "cloud");
			xml.endDocument();
			return writer.toString();
		} catch (IOException e) {
			ViewUtils.handleException(e);
			return "";
		}
	}

	@Override
	public String buildRequest(UserAccount account, BookEntry book, String mode, List<Annotation> annotations) {
		// getCurrentSessionId falls back to the account's default title when the session id is
		// null or empty.
		return build(account.getName(), account.getCurrentSessionId(), book.getKey(), book.getTimestamp(), mode, annotations);
	}

	@Override
	public String buildSingleRequest(Annotation annotation) {
		// A note kept in the notebook may have no book; it is then sent without a book id.
		BookEntry book = annotation.getBook();
		UserAccount account = annotation.getUser();
		// The mode is always "single" with a one-element list, the modus the sync handlers check
		// for in the reply. getUser must not return null, or this line throws.
		return build(account.getName(), account.getCurrentSessionId(), book == null ? null : book.getKey(),
				book == null ? null : book.getTimestamp(), "single", Collections.singletonList(annotation));
	}

	@Override
	public String buildXmlRequest(String user, String bookId, String mode, List<Annotation> annotations) {
		// Session id and timestamp are null here, so tag leaves both elements out of the header.
		return build(user, null, bookId, null, mode, annotations);
	}
}
