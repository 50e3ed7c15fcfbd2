/*
 * Declares the operations the app uses to talk to the remote service: login by password or by
 * token, session checks, device registration, library and product requests, book-content fetches
 * keyed by user, session, device token and sku, and annotation upload. Two shapes recur. Methods
 * that take a ServerListener return nothing. The fetch methods take no listener and return a
 * String. Most operations also take a TickListener callback.
 */
package com.melvaren.scuolabook.network2;

import com.melvaren.scuolabook.listener.ServerListener;
import com.melvaren.scuolabook.listener.TickListener;
import com.melvaren.scuolabook.model.Annotation;

/**
 * The CloudUploader is the main interface to talk with the network layers,
 * no matter if it is web or not
 */
public interface CloudUploader {
	void upload(ServerListener listener, final Annotation annotation, final String xml);
	/**
	 * Takes no arguments and returns a TickListener, the same callback type that most request
	 * methods accept.
	 */
	TickListener getPending();
	void requestFileResources(ServerListener listener, final String url, final String userName, final String deviceToken, final TickListener callback);
	String fetchSpine(final String userId, String sessionId, String deviceToken,
                  final String sku, final TickListener callback);
	void requestJwt(ServerListener listener, final String sessionId, final TickListener callback);
	String fetchBlocks(final String userId, String sessionId, String deviceToken,
                     final String sku, final TickListener callback);
	String fetchInstruments(final String userId, String sessionId, String deviceToken,
                           final String sku, final TickListener callback);
	void requestProducts(ServerListener listener, final String userId, final String sessionId,
					 final TickListener callback);
	String fetchItems(final String userId, String sessionId, String deviceToken,
                   final String sku, final TickListener callback);
	String fetchAssets(final String userId, String sessionId, String deviceToken,
            final String sku, final TickListener callback);
	void requestLibrary(ServerListener listener, final String sessionId,
			final String deviceToken, final TickListener callback);
	/**
	 * Like upload and registerDevice, this takes no TickListener callback; these are the only
	 * three such request methods.
	 */
	void checkSessionActive(ServerListener listener, final String email, final String sessionId, final String deviceToken);
	void login(ServerListener listener, final String userName,
			final String password, final TickListener callback);
	String fetchFileResources(final String url, String userName, String deviceToken,
                    final TickListener callback);
	void registerDevice(ServerListener listener, final String userId, final String sessionId, final String deviceToken);
	void loginWithToken(ServerListener listener, final String cookie, final TickListener callback);
}
