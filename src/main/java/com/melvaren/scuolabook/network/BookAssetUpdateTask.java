/*
 * Re-downloads the changed or missing assets of a section's secondary media items in the
 * background and records their new metadata in the book's assets.xml. An asset is downloaded when
 * its metadata holds a "revision" map, or when it has no revision map and its file is not
 * available. Its remote URL is resolved through a synchronous API call, the file is saved under
 * basePath, and a .zip is extracted into a sibling folder. Matching asset elements of the parsed
 * XML are overwritten in memory, and the document is written back once all loops end. Progress,
 * the section, an error string id or a cancellation reach the FileReceiveListener on the UI
 * thread.
 */
package com.melvaren.scuolabook.network;

import android.os.AsyncTask;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.DownloadService;
import com.melvaren.scuolabook.model.AttributeMap;
import com.melvaren.scuolabook.model.MediaAsset;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.callback.FileReceiveListener;
import com.melvaren.scuolabook.network2.Downloader;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BookAssetUpdateTask extends AsyncTask<Section, Integer, Section>
        implements Downloader.DownloadListener {
    /* ********************** Attributes ********************** */
    private DownloadService api;
    private FileStore fileManager;
    private FileReceiveListener taskListener;
    private String basePath;
    /**
     * Set by doInBackground just before it returns null; onPostExecute passes it to onError.
     */
    private int errorResId;
    /**
     * Sum of the sizes of files already finished, so the percentage keeps growing across files.
     */
    private long downloadedBytes = 0;
    /**
     * Sum of getTotalSize over every secondary media item, including items whose assets are
     * skipped; it is the 100% mark.
     */
    private long totalBytes = 0;
    /* ********************** Constructors ******************** */
    public BookAssetUpdateTask(DownloadService api, FileStore fileManager, FileReceiveListener taskListener, String basePath) {
        this.api = api;
        this.fileManager = fileManager;
        this.taskListener = taskListener;
        this.basePath = basePath;
    }
    /* ********************** Private Methods ***************** */
    private void cleanUp() {
        taskListener.onRequestCancelled();
    }

    // Builds the full path of an asset and makes sure it lies inside the book folder.
    private String resolveAssetPath(String localPath) throws IOException {
        // The book folder is the canonical parent of basePath + "assets.xml"; basePath is joined
        // by plain concatenation, so it should end with a separator, e.g. "/data/book/" gives
        // "/data/book".
        File baseDir = new File(basePath + "assets.xml").getAbsoluteFile().getParentFile().getCanonicalFile();
        String filePath = basePath + localPath;
        File target = new File(filePath).getCanonicalFile();
        // Canonical paths compared with a trailing separator reject anything resolving outside the
        // folder: localPath "../other/x.mp3" becomes "/data/other/x.mp3" and throws, which
        // doInBackground reports as error_code_500.
        if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("Invalid asset path: " + localPath);
        }
        // The uncanonicalized path is returned and used both for the download and for the unzip
        // folder.
        return filePath;
    }

    /* ********************** Overridden Methods ************** */
    @Override
    protected Section doInBackground(Section... params) {
        try {
            // Only the first section passed to execute is processed.
            Section section = params[0];
            List<MediaItem> mediaItems = section.getSecondaryItems();
            for (MediaItem mediaItem : mediaItems) {
                totalBytes += mediaItem.getTotalSize();
            }
            DocumentBuilderFactory dbFactory = ViewUtils.createSecureDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            //parsing dell'xml assets.xml
            File xmlFile = new File(basePath+"assets.xml");
            Document doc = dBuilder.parse(xmlFile);
            // The element list is read once and edited in memory for each downloaded asset.
            NodeList xmlNodes = doc.getElementsByTagName("asset");
            //gira tutti i media item perché devi eseguire l'update di tutte gli asset di tutti i media
            for (MediaItem mediaItem: mediaItems){
                List<MediaAsset> assets = mediaItem.getAssets();
                for (MediaAsset asset : assets){
                    // break leaves only this media item's asset loop; each later media item also
                    // stops at its first asset, and the XML is still written before returning.
                    if (isCancelled()) {
                        break;
                    }
                    HashMap<String, Object> metadata = asset.getMetadata();
                    // Assets without metadata are skipped; a "revision" map replaces the metadata
                    // and forces a download even if the file exists; without one, the asset's own
                    // metadata is used.
                    if (metadata == null) {
                        continue;
                    } else {
                        if (metadata.containsKey("revision")){
                            metadata = (AttributeMap)metadata.get("revision");
                        } else if (asset.isFileAvailable()){
                            continue;
                        }
                    }
                    // Extract metadata of media asset
                    String remoteUrl = String.valueOf(metadata.get("remoteUrl"));
                    // The API reply's "downloadURL" entry is the real file address; String.valueOf
                    // turns a missing key into the text "null".
                    Map<String, String> jsonMap = api.fetchSync(remoteUrl);

                    // Extract download url
                    String downloadUrl = String.valueOf(jsonMap.get("downloadURL"));
                    String localPath = String.valueOf(metadata.get("localPath"));

                    // Download file
                    String filePath = resolveAssetPath(localPath);

                    // resolveAssetPath has already rejected paths escaping the book folder; this
                    // task is the listener, so onProgress sees the byte counts.
                    new Downloader().downloadFile(this,downloadUrl,filePath);

                    // The suffix ".zip" is dropped and a slash added: "/data/book/media/a.zip" is
                    // extracted into "/data/book/media/a/".
                    if (ViewUtils.getFileExtension(filePath).equals(".zip")) {
                        //estraggo il file zippato
                        String unzipPath = filePath.substring(0, filePath.length() - 4) + "/";
                        fileManager.unzipFile(filePath, unzipPath);
                    }

                    //edit assets.xml
                    for (int i = 0; i < xmlNodes.getLength(); i++) {
                        Node node = xmlNodes.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) node;
                            String nodeLocalPath = eElement.getElementsByTagName("localPath").item(0).getFirstChild().getNodeValue();
                            // For each element whose localPath text equals this asset's localPath,
                            // the version, size, remoteUrl, mimetype and md5 texts are replaced;
                            // each must exist with a text child, or the exception ends the task.
                            if (nodeLocalPath.equals(localPath)) {
                                eElement.getElementsByTagName("version").item(0).getFirstChild().setNodeValue(String.valueOf(metadata.get("version")));
                                eElement.getElementsByTagName("size").item(0).getFirstChild().setNodeValue(String.valueOf(metadata.get("size")));
                                eElement.getElementsByTagName("remoteUrl").item(0).getFirstChild().setNodeValue(String.valueOf(metadata.get("remoteUrl")));
                                eElement.getElementsByTagName("mimetype").item(0).getFirstChild().setNodeValue(String.valueOf(metadata.get("mimetype")));
                                eElement.getElementsByTagName("md5").item(0).getFirstChild().setNodeValue(String.valueOf(metadata.get("md5")));
                            }
                        }
                    }
                }

            }
            //aggiornare l'XML
            Transformer transformer = ViewUtils.createSecureTransformerFactory().newTransformer();
            // The edited DOM overwrites assets.xml only after every asset has been processed
            // without an exception.
            StreamResult streamResult = new StreamResult(xmlFile);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, streamResult);
            return section;
        } catch(MalformedURLException ex) {
            // Parsing, API, download and XML errors all end with a null result and error_code_500.
            ViewUtils.handleException(ex);
            errorResId = R.string.error_code_500;
            return null;
        } catch (IOException ex) {
            ViewUtils.handleException(ex);
            errorResId = R.string.error_code_500;
            return null;
        } catch (Exception ex) {
            ViewUtils.handleException(ex);
            errorResId = R.string.error_code_500;
            return null;
        }
    }

    @Override
    public void onProgress(int max, float progress) {
        // progress equal to max marks a finished file, whose size is added to downloadedBytes;
        // otherwise it is a partial count added without storing. Example: totalBytes 2000,
        // downloadedBytes 500, progress 300 of 800 gives 40. totalBytes must be above zero.
        if (max == progress) {
            downloadedBytes += progress;
            publishProgress((int) (downloadedBytes * 100 / (totalBytes)));
        } else {
            publishProgress((int) ((downloadedBytes + progress) * 100.0f / (totalBytes)));
        }
    }

    public void start(Section section) {
        // AsyncTask allows one execute per instance, so each update needs a new task.
        this.execute(section);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        taskListener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Section section) {
        // Android calls onCancelled instead of onPostExecute once the task is cancelled, so both
        // paths lead to cleanUp.
        if (isCancelled()) {
            cleanUp();
        } else {
            if (section == null) {
                taskListener.onError(errorResId);
            } else {
                taskListener.onFileReceived(section);
            }
        }
    }

    @Override
    /*
     * Called when the background task is cancelled.
     */
    protected void onCancelled() {
        cleanUp();
    }
}
