/*
 * Gives empty bodies for the ServerListener callbacks it overrides, so subclasses override only
 * the replies they handle, and shares an injected Context and a network check with them.
 */
package com.melvaren.scuolabook.auth;

import android.content.Context;

import com.google.inject.Inject;
import com.melvaren.scuolabook.listener.ServerListener;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.storage.ViewUtils;

public class BaseListener implements ServerListener {
	/**
	 * Guice sets this by field injection after the constructor runs, so subclass constructors
	 * cannot use it.
	 */
	@Inject
	protected Context context;

	@Override
	public void onItemsCommitted(String reply, Annotation annotation) {
	}

	@Override
	public void onRequestCancelled() {
	}

	@Override
	public void onDownloadUrl(String reply) {
	}

	@Override
	public void onMessages(String reply) {
	}

	@Override
	public void onTokenLoginReply(String reply) {
	}

	@Override
	public void onLoginReply(String reply) {
	}

	@Override
	public void onSessionActive(String reply) {
	}

	@Override
	public void onNetworkLink(String reply) {
	}

	@Override
	public void onDeviceRegistered(String reply) {
	}

	@Override
	public void onHistory(String reply) {
	}

	@Override
	public void onRequestFailed() {
	}

	/**
	 * DownloadPresenter calls this to choose between starting a download and reporting that there
	 * is no connection.
	 */
	public boolean hasConnection() { return ViewUtils.isNetworkAvailable(); }

}
