/*
 * Declares the download operations that the sync and reading code call: book files, book assets,
 * instrument manifests, drawings, and URL fetches, either synchronous or asynchronous. Results and
 * errors go back to the BookListener objects registered through addListener.
 */
package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.BookListener;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.DrawingAnnotationList;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.TaskList;

import java.util.Map;

public interface DownloadService {

    void cancelTasks();

    void removeListener(BookListener listener);

    void fetchInstruments(TaskList manifest, String url);

    void downloadBookAssets(Section section, String requestUrl);

    void downloadDrawings(DrawingAnnotationList drawings);

    void addListener(BookListener listener);

    void downloadBook(BookFile book);

    void fetchAsync(String url);

    Map<String, String> fetchSync(String url);
}
