package com.melvaren.scuolabook.network2;

import com.melvaren.scuolabook.listener.ServerListener;
import com.melvaren.scuolabook.listener.TickListener;
import com.melvaren.scuolabook.model.Annotation;

/**
 * The CloudUploader is the main interface to talk with the network layers,
 * no matter if it is web or not
 */
public interface CloudUploader {
	void syncModel(ServerListener listener, final Annotation ann, final String key);
	TickListener getSession();
	void sendMessageWithCallback(ServerListener listener, final String key, final String url, final String message, final TickListener callback);
	String putXml(final String key, String url, String target,
                  final String name, final TickListener session);
	void putRequest(ServerListener listener, final String key, final TickListener session);
	String deleteXml(final String key, String url, String target,
                     final String name, final TickListener session);
	String fetchXmlWithArg(final String key, String url, String target,
                           final String name, final TickListener callback);
	void sendRequest(ServerListener listener, final String key, final String url,
					 final TickListener session);
	String postXml(final String key, String url, String target,
                   final String name, final TickListener session);
	String patchXml(final String key, String url, String target,
            final String name, final TickListener session);
	void sendRequestWithParam(ServerListener listener, final String key,
			final String url, final TickListener callback);
	void sendMessage(ServerListener listener, final String key, final String title, final String message);
	void postRequestWithParam(ServerListener listener, final String key,
			final String url, final TickListener callback);
	String fetchXml(final String key, String url, String target,
                    final TickListener callback);
	void postMessage(ServerListener listener, final String key, final String title, final String message);
	void postRequest(ServerListener listener, final String key, final TickListener callback);
}
