package com.melvaren.scuolabook.auth;

import android.content.Context;

import com.google.inject.Inject;
import com.melvaren.scuolabook.listener.ServerListener;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.storage.ViewUtils;

/**
 * Every ServerListener callback is a no-op, so subclasses override only the events they handle.
 */
public class BaseListener implements ServerListener {
	/**
	 * Guice injects this field after the constructor runs, so it is still unset inside any
	 * subclass constructor.
	 */
	@Inject
	protected Context context;

	@Override
	public void onOpenRequest(String uri, Annotation item) {
	}

	@Override
	public void onReload() {
	}

	@Override
	public void onFilterChanged(String text) {
	}

	@Override
	public void onOpenLink(String hyperlink) {
	}

	@Override
	public void onShare(String filepath) {
	}

	@Override
	public void onDelete(String document) {
	}

	@Override
	public void onRename(String newName) {
	}

	@Override
	public void onCopy(String target) {
	}

	@Override
	public void onMove(String target) {
	}

	@Override
	public void onPreview(String path) {
	}

	@Override
	public void onRefreshAll() {
	}

	public boolean hasConnection() { return ViewUtils.isNetworkAvailable(); }

}
