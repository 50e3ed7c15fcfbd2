package com.melvaren.scuolabook.network2;

import com.melvaren.scuolabook.listener.ServerListener;
import com.melvaren.scuolabook.listener.TickListener;
import com.melvaren.scuolabook.model.Annotation;

/**
 * The CloudUploader is the main interface to talk with the network layers,
 * no matter if it is web or not
 */
public interface CloudUploader {
	void upload(ServerListener listener, final Annotation ann, final String key);
	TickListener getPending();
	void upload(ServerListener listener, final String key, final String url, final String message, final TickListener callback);
	String uploadSpine(final String key, String url, String target,
                  final String name, final TickListener session);
	void syncAccount(ServerListener listener, final String key, final TickListener session);
	String uploadBlocks(final String key, String url, String target,
                     final String name, final TickListener session);
	String uploadInstruments(final String key, String url, String target,
                           final String name, final TickListener callback);
	void requestProducts(ServerListener listener, final String key, final String url,
					 final TickListener session);
	String uploadItems(final String key, String url, String target,
                   final String name, final TickListener session);
	String uploadAssets(final String key, String url, String target,
            final String name, final TickListener session);
	void requestLibrary(ServerListener listener, final String key,
			final String url, final TickListener callback);
	void clearRemote(ServerListener listener, final String key, final String title, final String message);
	void login(ServerListener listener, final String key,
			final String url, final TickListener callback);
	String uploadSync(final String key, String url, String target,
                    final TickListener callback);
	void resetRemote(ServerListener listener, final String key, final String title, final String message);
	void changeUser(ServerListener listener, final String key, final TickListener callback);
}
