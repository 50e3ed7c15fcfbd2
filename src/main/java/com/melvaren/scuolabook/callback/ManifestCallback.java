/*
 * Delivers a manifest's task list, alongside the shared request progress and error hooks.
 */
package com.melvaren.scuolabook.callback;

import com.melvaren.scuolabook.model.TaskList;

public interface ManifestCallback extends RequestCallback {

    void onManifestReceived(TaskList manifestList);
}
