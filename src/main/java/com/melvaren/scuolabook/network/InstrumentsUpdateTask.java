/*
 * Downloads every tool in a TaskList that is not yet available, unpacks each archive beside its
 * path and rewrites the matching entries in instruments.xml under the base path. doInBackground
 * first sums the getPages values of the missing items into totalBytes. It then asks the service
 * for each item's downloadURL, downloads, unzips and patches the in-memory XML, and writes the
 * file back once after the loop. onProgress turns per-file progress into an overall percentage
 * from totalBytes and bytesDone. onPostExecute reports the list, an error resource or a
 * cancellation to the ManifestCallback.
 */
package com.melvaren.scuolabook.network;

import android.os.AsyncTask;
import android.util.Log;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.DownloadService;
import com.melvaren.scuolabook.callback.ManifestCallback;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.model.Volume;
import com.melvaren.scuolabook.network2.Downloader;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstrumentsUpdateTask extends AsyncTask<TaskList, Integer, TaskList> implements Downloader.DownloadListener {
	private static final String TAG = InstrumentsUpdateTask.class.getSimpleName();

	private FileStore fileManager;

	private DownloadService api;

    private int errorResId;

	/**
	 * Directory prefix joined directly with instruments.xml, so it has to end with a separator.
	 */
	private String basePath;

	/**
	 * Sum of getPages over the items still to download; it is the denominator of every progress
	 * percentage.
	 */
	private long totalBytes = 0;

	/**
	 * Amount from files already finished, added once per file when onProgress reports completion.
	 */
	private long bytesDone = 0;

    private ManifestCallback callback;

	public InstrumentsUpdateTask(UserAccount bookProperties, String path, DownloadService service, FileStore manager, ManifestCallback callback) {
		this.basePath = path;
		this.api = service;
		this.fileManager = manager;
        this.callback = callback;
	}

    /**
     * Returns the text of the first child of the first element named field; a missing tag or an
     * empty element throws, and doInBackground's catch turns that into error_code_500.
     */
    private String getTagText(Element instrument, String field) {
        NodeList values = instrument.getElementsByTagName(field);
        Node value = values.item(0);
        return value.getFirstChild().getNodeValue();
    }
    private void cleanup() {
        callback.onRequestCancelled();
    }

    @Override
	protected TaskList doInBackground(TaskList... items) {
        try {
            Downloader downloader = new Downloader();
            TaskList assets = items[0];
            Log.d(TAG, "Assets downloading: " + assets.size());
            for (Volume asset: assets) {
                // Available items are left out, so the percentage covers only what is actually
                // downloaded.
                if (!asset.isAvailable())
                    totalBytes += asset.getPages();
            }
            // Prepara il documento per la modifica
            DocumentBuilder documentBuilder = ViewUtils.createSecureDocumentBuilderFactory().newDocumentBuilder();
            File xml = new File(basePath + "instruments.xml");
            Document doc = documentBuilder.parse(xml);
            NodeList instruments = doc.getElementsByTagName("instrument");
            // Download dello strumento
            for (Volume asset: assets) {
                if (!asset.isAvailable()) {
                    Map<String, String> values = api.fetchSync(asset.getAltTitle());
                    // Calcola il nome/path della cartella da decomprimere
                    String assetZipPath = asset.getFullPath();
                    // The last 11 characters of the full path are cut to get the folder, and .zip
                    // is appended for the archive, e.g. a 30-character path keeps its first 19
                    // characters; the archive is unpacked into that folder.
                    String assetPath = assetZipPath.substring(0, assetZipPath.length() - 11);
                    assetZipPath = assetPath + ".zip";
                    // String.valueOf turns a missing downloadURL into the text null rather than
                    // throwing at this point.
                    downloader.downloadFile(this, String.valueOf(values.get("downloadURL")), assetZipPath);
                    // Estrai lo strumento
                    fileManager.unzipFile(assetZipPath, assetPath + "/");
                    // Per ogni elemento di instruments.xml
                    for (int i = 0; i < instruments.getLength(); ++i) {
                        Node node = instruments.item(i);
                        if (node.getNodeType() == Element.ELEMENT_NODE) {
                            Element instrument = (Element) node;
                            String relativePath = getTagText(instrument, "relativePathExecution");
                            // Every entry whose relativePathExecution equals the item's key has
                            // its label, version, size, md5 and baseURL text replaced from the
                            // item, not just the first match.
                            if (relativePath.equals(asset.getKey())) {
                                instrument.getElementsByTagName("label").item(0).getFirstChild().setNodeValue(asset.getTitle());
                                instrument.getElementsByTagName("version").item(0).getFirstChild().setNodeValue(String.valueOf(asset.getYear()));
                                instrument.getElementsByTagName("size").item(0).getFirstChild().setNodeValue(String.valueOf(asset.getPages()));
                                instrument.getElementsByTagName("md5").item(0).getFirstChild().setNodeValue(asset.getFolder());
                                instrument.getElementsByTagName("baseURL").item(0).getFirstChild().setNodeValue(asset.getAltTitle());
                            }
                        }
                    }
                }
            }
            // Prepara ad scrivere il nuovo file xml
            TransformerFactory transformerFactory = ViewUtils.createSecureTransformerFactory();
            Transformer transformer = transformerFactory.newTransformer();
            StreamResult result = new StreamResult(xml);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return assets;
        } catch (MalformedURLException e) {
			e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each caught exception ends here with the generic message; only a completed write returns
        // the list.
        errorResId = R.string.error_code_500;
		return null;
	}

	@Override
	public void onProgress(int max, float progress) {
        // Progress equal to max is taken as the end of a file and folded into bytesDone. E.g. with
        // totalBytes 1000 and bytesDone 400, progress 100 of 300 publishes 50, and the final 300
        // of 300 raises bytesDone to 700 and publishes 70.
        if (max == progress) {
            Log.d(TAG, "Progress single file: " + progress);
            bytesDone += progress;
            publishProgress((int) (bytesDone * 100 / totalBytes));
        } else
            publishProgress((int) ((bytesDone + progress) * 100 / totalBytes));
	}

	public void start(TaskList files) {
        execute(files);
	}

    @Override
    protected void onProgressUpdate(Integer... progress) {
    	callback.onProgress(progress[0]);
    }

	@Override
	protected void onPostExecute(TaskList result) {
        if (isCancelled()) {
            cleanup();
		} else if (result == null) {
			callback.onError(errorResId);
		} else {
            callback.onManifestReceived(result);
        }
	}

    @Override
    protected void onCancelled() {
        cleanup();
    }
}
