package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.model.ProductInfo;

import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the store server's replies into maps and product lists.
 */
public interface BookDataSource {

	/** Fields under the result element (login, getSessionId). */
	HashMap<String, String> readBookInfo(String body) throws ParserConfigurationException;

	/** Fields under the register element (registerDeviceToken). */
	HashMap<String, String> readCover(String body) throws ParserConfigurationException;

	/** Children of the error element, or else of the item element (resource info). */
	HashMap<String, String> readQuizInfo(String body) throws ParserConfigurationException;

	/** Fields under the session element (isSessionActive). */
	HashMap<String, String> readManifest(String body) throws ParserConfigurationException;

	/** The app release and the books of a getLightLibrary reply. */
	List<ProductInfo> readTopics(String body) throws ParserConfigurationException;

	/** True when the reply has an errorMessage element. */
	boolean hasBook(String body);
}
