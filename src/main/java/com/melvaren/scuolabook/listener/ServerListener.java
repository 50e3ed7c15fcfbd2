package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.Annotation;

/**
 * Most actions pass only a filename; onOpenRequest also carries a path and Annotation.
 */
public interface ServerListener {
	public void onOpenLink(String filename);
	public void onOpenRequest(String path, Annotation notes);
	public void onReload();
	public void onFilterChanged(String query);
	public void onShare(String filename);
	public void onDelete(String filename);
	public void onRename(String filename);
	public void onCopy(String filename);
	public void onMove(String filename);
	public void onPreview(String filename);
	public void onRefreshAll();
}
