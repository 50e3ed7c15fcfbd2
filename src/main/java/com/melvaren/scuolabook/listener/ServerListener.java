package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.Annotation;

/**
 * One callback per store reply, each given the reply body; onItemsCommitted also gets the
 * Annotation that was sent. onRequestFailed and onRequestCancelled report a request with no reply.
 */
public interface ServerListener {
	public void onMessages(String reply);
	public void onItemsCommitted(String reply, Annotation annotation);
	public void onRequestCancelled();
	public void onDownloadUrl(String reply);
	public void onTokenLoginReply(String reply);
	public void onLoginReply(String reply);
	public void onSessionActive(String reply);
	public void onNetworkLink(String reply);
	public void onDeviceRegistered(String reply);
	public void onHistory(String reply);
	public void onRequestFailed();
}
