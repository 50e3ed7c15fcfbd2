/*
 * Hosts the book reading screen: it loads the book's pages into a page view and stacks drawing,
 * multimedia and annotation overlay layers above it, keeping those layers on the current page.
 * Page changes from links, search and animated seeks go through setCurrentPage and
 * updatePageState, which tell the activity listener, move the seek bar, refresh every layer and
 * save the position. While a right-hand panel (settings, drawing or cropping) is open, the left
 * menu is hidden. Closing or finishing first syncs an unsynchronized book, and the sync callbacks
 * complete the request by reading the pending flags.
 */
package com.melvaren.scuolabook.stackview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.JavascriptWebviewActivity;
import com.melvaren.scuolabook.activity.WebviewActivity;
import com.melvaren.scuolabook.activity.xwalk.XWalkEmbedded;
import com.melvaren.scuolabook.adapter.AnnotationIconAdapter;
import com.melvaren.scuolabook.adapter.MultimediaAdapter;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.AnnotationSync;
import com.melvaren.scuolabook.auth.DownloadService;
import com.melvaren.scuolabook.auth.DrawingRepository;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.auth.CloudSync;
import com.melvaren.scuolabook.dialogs.AdditionalContentDialog;
import com.melvaren.scuolabook.dialogs.AlertMessageDialog;
import com.melvaren.scuolabook.dialogs.CloudSyncFeedbackView;
import com.melvaren.scuolabook.dialogs.DownloadDialog;
import com.melvaren.scuolabook.dialogs.DownloadManagerDialog;
import com.melvaren.scuolabook.dialogs.ImageDialog;
import com.melvaren.scuolabook.dialogs.InternalLinkDialog;
import com.melvaren.scuolabook.dialogs.ListViewDialog;
import com.melvaren.scuolabook.exception.EmptyException;
import com.melvaren.scuolabook.exception.FormatException;
import com.melvaren.scuolabook.exception.NetworkException;
import com.melvaren.scuolabook.listener.ActivityListener;
import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.listener.NoticeListener;
import com.melvaren.scuolabook.listener.RefreshListener;
import com.melvaren.scuolabook.listener.ViewerListener;
import com.melvaren.scuolabook.menuview.BaseRightMenuView;
import com.melvaren.scuolabook.menuview.CroppingRightMenuView;
import com.melvaren.scuolabook.menuview.DrawingRightMenuView;
import com.melvaren.scuolabook.menuview.LeftMenuView;
import com.melvaren.scuolabook.menuview.SettingsRightMenuView;
import com.melvaren.scuolabook.menuview.listener.ClickListener;
import com.melvaren.scuolabook.menuview.listener.ItemActionListener;
import com.melvaren.scuolabook.menuview.listener.MenuViewListener;
import com.melvaren.scuolabook.menuview.listener.PanelListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BoundsBox;
import com.melvaren.scuolabook.model.Chapter;
import com.melvaren.scuolabook.model.DocumentLoader;
import com.melvaren.scuolabook.model.IdNameMap;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.model.Volume;
import com.melvaren.scuolabook.storage.ViewUtils;
import com.melvaren.scuolabook.view.AdapterLayerView;
import com.melvaren.scuolabook.view.AnnotationLayerView;
import com.melvaren.scuolabook.view.AudioPlayerView;
import com.melvaren.scuolabook.view.CroppingLayerView;
import com.melvaren.scuolabook.view.DrawingLayerView;
import com.melvaren.scuolabook.view.MultimediaLayerView;
import com.melvaren.scuolabook.view.PdfPageView;
import com.melvaren.scuolabook.view.PlayerControl;
import com.melvaren.scuolabook.view.VideoPlayerView;
import com.melvaren.scuolabook.widget.SeekBarWithText;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the main book screen. It holds the sub views needed to show all features to read a book
 */
public class PdfReaderView extends BaseStackView implements ViewerListener,
        SeekBar.OnSeekBarChangeListener, PanelListener, ClickListener,
        MenuViewListener, ItemActionListener,
        InternalLinkDialog.InternalLinkListener,
        DownloadDialog.DownloadListener, RefreshListener, DownloadManagerDialog.DownloadManagerListener,
        NoticeListener, LoginListener {
    private static final String LOG_TAG = PdfReaderView.class.getSimpleName();
    private static String DRAWING_LAYER_TAG = DrawingLayerView.class.getSimpleName();
    private static String ANNOTATION_LAYER_TAG = AnnotationLayerView.class.getSimpleName();
    private static String MULTIMEDIA_LAYER_TAG = MultimediaLayerView.class.getSimpleName();
    private static String AUDIO_PLAYER_TAG = AudioPlayerView.class.getSimpleName();
    private static String CROPPING_LAYER_TAG = CroppingLayerView.class.getSimpleName();
    private static String VIDEO_PLAYER_TAG = VideoPlayerView.class.getSimpleName();
    /**
     * Set by closeWithSync so that a later sync callback, through closeAfterSync, closes the
     * screen instead of only refreshing layers; cleared once the close runs.
     */
    private boolean closingAfterSync = false;
    /**
     * Plays the same role as closingAfterSync for finishWithSync; while it is false,
     * finishAfterSync falls back to closeAfterSync.
     */
    private boolean finishingAfterSync = false;
    /**
     * Limits onShown to one automatic sync per view instance, however many times the view is
     * shown.
     */
    private boolean syncRequested = false;
    /**
     * Page to return to after following an internal link, or -1 when none is stored; onGoToPage
     * sets it and onZoomOut uses and clears it.
     */
    private int pageBeforeLink = -1;

    /**
     * Receives page changes, close and finish requests and intents to start, so navigation out of
     * this view passes through it.
     */
    private ActivityListener pageNavigator;
    private BookEntry book;
    /**
     * Page source for the book: last page index, page labels, label-to-page lookup and page
     * validity checks.
     */
    private DocumentLoader pages;

    private RelativeLayout pdfContents;
    private LinearLayout rightMenuLayout;
    /**
     * Panel now in rightMenuLayout, or null when none is open; canClose uses the null check to
     * choose between closing the panel and closing the screen.
     */
    private View currentMenu;
    /**
     * Set only for two-page spreads in onAnnotationClick, and kept so onScaleChanged can dismiss
     * it.
     */
    private PopupMenu popupMenu;
    private SeekBarWithText seekBar;
    @Inject
    private BookLibrary bookRepository;
    @Inject
    private AccountSession preferences;
    @Inject
    private CloudSync syncManager;
    @Inject
    private AnnotationSync annotationStore;
    @Inject
    private DrawingRepository drawingStore;
    @Inject
    private DownloadService syncService;
    private PdfPageView pageView;
    private LeftMenuView leftMenu;
    /**
     * Page number as shown to the seek bar at progress currentPage - 1, so page 5 sits at progress
     * 4.
     */
    private int currentPage;

    private RelativeLayout layersLayout;
    /**
     * Overlay layers keyed by tag. A HashMap has no order, so loops over it reach layers in
     * arbitrary order, while the on-screen stacking comes from the order of addView calls on
     * layersLayout. Adding under a tag already in use replaces only the map entry, and
     * handleMultimedia calls removeLayer before adding a new audio player.
     */
    private Map<String, PlayerControl> layers = new HashMap<String, PlayerControl>();

    /**
     * This is the view constructor
     *
     * @param context    the application context
     * @param leftMenu   the left menu
     * @param activity   the activity to close or finish this view
     * @param book       the book to show
     * @param openNotice should show a right menu with notice options
     */
    public PdfReaderView(Context context, LeftMenuView leftMenu,
                         ActivityListener activity, BookEntry book, boolean openNotice)
            throws EmptyException, FormatException, NetworkException {
        super(context);

        this.pageNavigator = activity;
        this.book = book;


        this.leftMenu = leftMenu;

        leftMenu.setBook(book);


        // The reader opens on the last page read, which updatePageState writes back through
        // setBookValue on each page change.
        currentPage = book.getLastReadPage();
        //layout setup
        inflateLayout(R.layout.pdf_reader);

        this.rightMenuLayout = (LinearLayout) findViewById(R.id.right_menu_layout);
        this.pdfContents = (RelativeLayout) findViewById(R.id.pdf_contents);
        this.pageView = (PdfPageView) findViewById(R.id.page_view);
        this.layersLayout = (RelativeLayout) findViewById(R.id.layers);
        this.seekBar = (SeekBarWithText) findViewById(R.id.seek_bar);
        //document pages loading
        this.pages = bookRepository.loadBook(book);
        // The page count sets the seek bar range. The bar starts hidden and is toggled by
        // onToggleSeekBar.
        this.seekBar.setMax(pages.lastPageIndex() + 1);

        this.seekBar.setOnSeekBarChangeListener(this);
        this.seekBar.setVisibility(View.GONE);
        // Registers this view as the page view's listener and opens it on the starting page, so
        // page view events arrive in the ViewerListener methods below.
        this.pageView.setup(this, pages, currentPage);


        //creating layers
        DrawingLayerView drawingLayer = new DrawingLayerView(getContext(), drawingStore, book);
        // Layers are added in the order drawing, multimedia, annotation; later children of
        // layersLayout draw over earlier ones, so annotation icons sit on top.
        addLayer(DRAWING_LAYER_TAG, drawingLayer);

        MultimediaLayerView mlayer = new MultimediaLayerView(getContext(), book, bookRepository, this);

        // The adapter is sized lastPageIndex() + 2, one more than the seek bar maximum; for a last
        // index of 99 that is 101.
        mlayer.setAdapter(new MultimediaAdapter(getContext(), pages.lastPageIndex() + 2));
        // Visibility follows the stored preference, which closeRightMenu and onPanelOpened apply
        // again later.
        mlayer.setVisibility(!preferences.isMultimediaVisible() ? View.GONE : View.VISIBLE);
        addLayer(MULTIMEDIA_LAYER_TAG, mlayer);

        AdapterLayerView<AnnotationIconAdapter> alayer = new AnnotationLayerView(getContext(), annotationStore, book);
        alayer.setAdapter(new AnnotationIconAdapter(getContext()));
        addLayer(ANNOTATION_LAYER_TAG, alayer);

        //left menu
        leftMenu.addListener(this);

        // With openNotice true the settings panel opens at once, hiding the left menu.
        if (openNotice) {
            openSettingsMenu();
        }

        // Sync outcomes arrive in onResult, onCancel and onQueryChanged; onDetached removes this
        // listener.
        syncManager.addListener(this);
        leftMenu.setBook(book);
        // After each page render, refreshLayers runs 300 ms later through a Handler created on the
        // constructing thread, re-setting every layer to currentPage once the page has been drawn.
        pageView.setPageRendererListener(new PageRenderListener() {

            @Override
            public void onPageRendered() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayers();
                    }
                }, 300);
            }
        });

    }

    /**
     * Stops and detaches each layer view but leaves the entries in the map; it runs just before
     * the screen is confirmed closed or finished.
     */
    private void removeAllLayers() {
        for (Map.Entry<String, PlayerControl> entry :
                layers.entrySet()) {
            PlayerControl value = entry.getValue();
            value.stop();
            layersLayout.removeView((View) value);
        }
    }

    /**
     * Reverses setRightMenu and the panel changes: drops the cropping layer if present, shows the
     * annotation layer again and restores multimedia visibility from the preference, since the
     * drawing and cropping panels hide both.
     */
    private void closeRightMenu() {
        rightMenuLayout.setVisibility(View.GONE);
        rightMenuLayout.removeView(currentMenu);
        leftMenu.showMenu();
        currentMenu = null;
        removeLayer(CROPPING_LAYER_TAG);

        ((View) layers.get(MULTIMEDIA_LAYER_TAG)).setVisibility(preferences.isMultimediaVisible() ? View.VISIBLE : View.GONE);
        ((View) layers.get(ANNOTATION_LAYER_TAG)).setVisibility(View.VISIBLE);
    }

    /**
     * The settings panel gets the current display mode, and its actions come back to this view
     * through two listener registrations.
     */
    private void openSettingsMenu() {
        SettingsRightMenuView sMenu = new SettingsRightMenuView(getContext(), preferences);
        sMenu.setOnReaderMenuViewListener(this, pageView.getDisplayMode());
        // Setting this listener routes the menu's close actions back to this view, for example
        // through onMenuClosed.
        sMenu.addListener(this);
        setRightMenu(sMenu);
    }

    /**
     * For an unsynchronized book the close is deferred: a sync callback later calls
     * finishAfterSync, which reaches closeAfterSync and finds closingAfterSync set. A synchronized
     * book closes at once.
     */
    private void closeWithSync() {
        closingAfterSync = true;
        if (!book.isSynchronized()) {
            //After sync, activity closing will be called
            Log.d(LOG_TAG, "synchronizeBeforeClosing");
            showProgress(R.string.synchronize_progress);
            syncManager.syncBook(book);
        } else {
            closeAfterSync();
        }

    }

    /**
     * Defers like closeWithSync, but the finish ends in onFinishRequested on the activity
     * listener.
     */
    private void finishWithSync() {
        finishingAfterSync = true;
        if (!book.isSynchronized()) {
            //After sync, activity finishing will be called
            Log.d(LOG_TAG, "synchronizeBeforeFinishing");
            showProgress(R.string.synchronize_progress);
            syncManager.syncBook(book);

        } else {
            finishAfterSync();
        }
    }

    /**
     * Pushes currentPage to every layer in the map.
     */
    private void refreshLayers() {
        for (Map.Entry<String, PlayerControl> entry :
                layers.entrySet()) {
            entry.getValue().setPage(currentPage);
        }
    }

    /**
     * Publishes a page change in one place: sends the page number and its printed label to the
     * activity, moves the seek bar (page 5 gives progress 4), refreshes the layers and saves
     * currentPage as the last read page.
     */
    private void updatePageState() {
        int page = currentPage;
        pageNavigator.onPageChanged(page, pages.toPageLabel(page));
        seekBar.setProgress(currentPage - 1);
        refreshLayers();

        //Save position
        bookRepository.setBookValue(book, currentPage);
    }


    /**
     * With no close pending, a sync completion only refreshes the layers; the flag is cleared
     * after onConfirm so a later sync does not close again.
     */
    private void closeAfterSync() {
        if (closingAfterSync) {
            removeAllLayers();
            pageNavigator.onConfirm();
            closingAfterSync = false;
        } else {
            refreshLayers();
        }
    }

    /**
     * Finishing takes priority; otherwise control passes to closeAfterSync, which closes or
     * refreshes, so one sync callback covers finish, close and plain refresh.
     */
    private void finishAfterSync() {
        if (finishingAfterSync) {
            removeAllLayers();
            pageNavigator.onFinishRequested();
            finishingAfterSync = false;
        } else {
            closeAfterSync();
        }
    }

    /**
     * Adds the panel, shows the panel area and hides the left menu; closeRightMenu undoes each
     * step. currentMenu holds only the latest panel added.
     */
    private void setRightMenu(View view) {
        Log.d(LOG_TAG, "setMenu");
        currentMenu = view;
        rightMenuLayout.addView(view);
        rightMenuLayout.setVisibility(View.VISIBLE);
        leftMenu.hideMenu();
    }

    /**
     * From Android 10 (API level Q) on, WebviewActivity is launched instead of XWalkEmbedded. The
     * page goes into the URL fragment, so a url of /x/book.html with page 12 becomes
     * /x/book.html#page/12; the current page and book title travel as extras.
     */
    private void startWebView(String url, int pageReq) {
        Log.d(LOG_TAG, "startWEbView " + url);
        Intent k = new Intent(getContext(), XWalkEmbedded.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ViewUtils.logEvent("Me", "start startWEbView  sdk = " + Build.VERSION.SDK_INT, "m2", "path " + url + " page " + pageReq);

            k = new Intent(getContext(), WebviewActivity.class);
        }

        k.putExtra("url", url + "#page/" + pageReq);

        k.putExtra("page", currentPage);
        k.putExtra("path", book.getTitle());
        getContext().startActivity(k);
    }

    /**
     * The view is added to the layout before it is registered, so it draws over every layer added
     * earlier.
     */
    private void addLayer(String tag, PlayerControl layer) {
        layersLayout.addView((View) layer);
        layers.put(tag, layer);
    }

    /**
     * Media and quiz items whose assets are not all downloaded open the download manager dialog
     * instead. Otherwise the item type chooses the handler; types not named in the switch do
     * nothing.
     */
    private void handleMultimedia(MediaItem item) {
        Log.d(LOG_TAG, "Clicked on multimedia content: " + item.getType());

        if (!item.areAllDownloaded() && (item.isMediaType() || item.isQuiz())) {

            //Check for resources
            Log.d(LOG_TAG, "Asset not found, download it!");

            new DownloadManagerDialog(getContext(), this).show();
            return;
        }

        switch (item.getType()) {
            case AUDIO:
                AudioPlayerView apLayer = new AudioPlayerView(getContext(), this);
                apLayer.setMultimedia(item);
                // Stored under one tag: an earlier audio player is stopped and taken off first.
                removeLayer(AUDIO_PLAYER_TAG);
                addLayer(AUDIO_PLAYER_TAG, apLayer);
                break;
            case VIDEO:
                try {

                    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".com.melvaren.scuolabook.adapter", new File(item.getUrl()));
                    Intent k = new Intent(Intent.ACTION_VIEW);
                    k.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    k.setDataAndType(uri, "video/*");

                    pageNavigator.onStartIntent(k);
                } catch (ActivityNotFoundException e) {
                    String message = getContext().getResources().getString(R.string.player_video_not_found);
                    new AlertMessageDialog(getContext(), message).show();
                }

                break;
            case ZOOM:
                new ImageDialog(getContext(), item).show();
                break;
            case GO_TO_PAGE:
                IdNameMap idNameMap = bookRepository.getBookContent(book);
                new InternalLinkDialog(getContext(), idNameMap, item.getPosition(), this).show();
                break;
            // These five types share one path: each opens JavascriptWebviewActivity with the item
            // passed along.
            case EXTERNAL_LINK:
            case DOCUMENT:
            case GALLERY:
            case UPDATE:

            case QUIZ:

                openJavascriptView(item);
                break;
            case HTML5:
                openHtml5(item);
                break;

            case DOWNLOAD:
                new DownloadDialog(getContext(), syncService, item, this).show();
                break;
            case NOTE:
                new AdditionalContentDialog(getContext(), item).show();
                break;
        }
    }

    /**
     * Passes the current page, the book key and the item itself as extras, so MediaItem has to be
     * storable in an Intent.
     */
    private void openJavascriptView(MediaItem item) {
        Log.d(LOG_TAG, "startJavascriptWebview");
        Intent k = new Intent(getContext(), JavascriptWebviewActivity.class);
        k.putExtra("current_page", currentPage);
        k.putExtra("book_ref", book.getKey());
        k.putExtra("multimedia_content", item);
        getContext().startActivity(k);
    }

    private void openHtml5(MediaItem item) {
        Intent intent = new Intent(getContext(), XWalkEmbedded.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ViewUtils.logEvent("Me", "start startWEbView sdk = " + Build.VERSION.SDK_INT, "m2", "page " + currentPage + " source" + item.getUrl());
            intent = new Intent(getContext(), WebviewActivity.class);
        }
        intent.putExtra("url", "file://"
                + item.getUrl());
        intent.putExtra("page", currentPage);
        getContext().startActivity(intent);
    }

    private boolean hasLayer(String layerName) {
        return layers.containsKey(layerName);
    }

    /**
     * Unknown tags are ignored; a known layer is stopped before its view is detached and its entry
     * removed.
     */
    private void removeLayer(String layerName) {
        if (layers.containsKey(layerName)) {
            PlayerControl player = layers.remove(layerName);
            player.stop();
            layersLayout.removeView((View) player);
        }
    }

    /**
     * The position is a page number, so progress 4 gives position 5 and the text "Pag " followed
     * by that page's label.
     */
    private void setSeekBarLabel(int position) {
        String s = String.format("Pag %s", pages.toPageLabel(position));
        seekBar.setHelpText(s);
    }

    /**
     * Back with a panel open closes only the panel; otherwise the screen close goes through
     * closeWithSync. True is returned in both cases.
     */
    @Override
    public boolean canClose() {

        if (currentMenu != null) {
            closeRightMenu();
            return true;

        } else {
            closeWithSync();
        }

        return true;
    }

    /**
     * Dismisses any sync progress and removes the audio player layer while the view is stopped.
     */
    @Override
    public void onStop() {
        hideProgress();

        if (hasLayer(AUDIO_PLAYER_TAG)) {
            removeLayer(AUDIO_PLAYER_TAG);
        }
    }

    /**
     * Republishes the page state on every show and starts one sync for an unsynchronized book;
     * syncRequested stops later shows from starting another.
     */
    @Override
    public void onShown() {
        updatePageState();
        if (!syncRequested && !book.isSynchronized()) {
            showProgress(R.string.synchronize_progress);
            syncManager.syncBook(book);
            syncRequested = true;
        }
    }

    /**
     * Both removeLayer and closeRightMenu ignore a missing cropping layer, so this also works when
     * no crop is active.
     */
    @Override
    public void onMenuClosed() {
        if (hasLayer(CROPPING_LAYER_TAG)) {
            removeLayer(CROPPING_LAYER_TAG);
        }
        closeRightMenu();

    }

    /**
     * animation seek
     */
    @Override
    public void onSeek(int from, final int to) {
        // A higher target slides the content out to the left, a lower one to the right; the page
        // changes only when the animation ends, so seeking from 3 to 4 slides left and then shows
        // page 4.
        boolean forward = from < to;
        Animation anim = AnimationUtils.loadAnimation(getContext(), forward ? R.anim.slide_out_left : R.anim.slide_out_right);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setCurrentPage(to);
            }
        });
        pdfContents.startAnimation(anim);
    }

    public void onMultimediaClick(MediaItem item) {
        handleMultimedia(item);
    }

    /**
     * A chapter with several items opens a list dialog that gets this view as its listener; a
     * single item is handled directly.
     */
    @Override
    public void onItemSelected(Chapter chapter) {
        if (chapter.hasMultipleItems()) {
            new ListViewDialog(getContext(), chapter, this).show();
        } else {
            handleMultimedia(chapter.getFirstItem());
        }
    }

    @Override
    public void onItemPositionChanged(final Chapter chapter,
                                      final int newPosition) {
        MediaItem item = chapter.getItem(newPosition);
        handleMultimedia(item);
    }

    /**
     * Dismisses the annotation page popup, then gives each layer the new page rectangle and scale
     * so the overlays can follow the zoom.
     */
    @Override
    public void onScaleChanged(BoundsBox baseRect, float newScale) {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        for (Map.Entry<String, PlayerControl> entry :
                layers.entrySet()) {

            entry.getValue().setPageBounds(baseRect, newScale);
        }

    }

    /**
     * Handled as a failed sync: a pending finish or close still runs, then a connection failure
     * result is shown.
     */
    @Override
    public void onQueryChanged(String query) {
        hideProgress();
        finishAfterSync();
        new CloudSyncFeedbackView(getContext(), this).showConnectionResult(Boolean.FALSE);
        hideProgress();
    }

    @Override
    public void onGo() {
        closeRightMenu();
        pageNavigator.onOpenDownloadManager();
    }

    /**
     * On sync success the progress is dismissed, the activity listener gets onCancel, and any
     * pending finish or close completes.
     */
    @Override
    public void onResult(String query, String result) {
        hideProgress();
        pageNavigator.onCancel();
        finishAfterSync();
    }

    /**
     * The page from the page view is taken without the isValidPage check that setCurrentPage
     * makes.
     */
    @Override
    public void onPageSelected(int page) {
        currentPage = page;
        updatePageState();
    }

    /*************************************************************************************************************
     *
     * 	Hyperlink handling
     *
     */

    @Override
    public void onGoToPage(int page) {
        // Saves the page the link was followed from so onZoomOut can return to it.
        pageBeforeLink = currentPage;
        setCurrentPage(page);
        leftMenu.showPageNumberTemporarily();
    }

    @Override
    public void onZoomedIn() {
        seekBar.setVisibility(View.GONE);
    }

    @Override
    public void loadBook(BookEntry book) {
        this.book = book;
        refreshLayers();
    }

    @Override
    public void onDownloadRequested(String downloadUrl) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(downloadUrl));
        getContext().startActivity(i);
    }

    /**
     * GONE becomes VISIBLE; VISIBLE or INVISIBLE becomes GONE.
     */
    @Override
    public void onToggleSeekBar() {
        int visibility = seekBar.getVisibility();
        seekBar.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * toPageIndex maps a printed label to a page number; if isValidPage rejects it, the page stays
     * the same but the state is still republished.
     */
    @Override
    public void onSearch(String string) {
        setCurrentPage(pages.toPageIndex(string));
    }

    @Override
    public void onBookmarkToggle() {
    }

    @Override
    public void showMessage(String message) {
    }

    public String getPdfRef() {
        return book.getKey();
    }

    @Override
    public void onHighlight() {
    }

    /**
     * Looks for a downloaded accessibility edition among the book's volumes; if several match, the
     * last one in the loop wins. With a path the web view opens at the current page, and without
     * one the download manager dialog is offered.
     */
    @Override
    public void onIndexOpen() {
        Log.i(LOG_TAG, "PdfReader onAAButtonClick");
        String path = null;
        for (Volume vol : book.getTasks()) {
            boolean isContentList = vol.isAccessibilityEdition();

            if (isContentList && vol.isDownloaded()) {
                // here we have the name of the target file
                path = vol.getFullPath();
                ViewUtils.logEvent("Me", "click aa ", "m2", "path " + path);

            }
        }

        if (path != null) {
            startWebView(path, currentPage);
        } else {

            //Check for resources
            new DownloadManagerDialog(getContext(), this).show();
        }
    }

    @Override
    public void closeVideo() {

        removeLayer(VIDEO_PLAYER_TAG);
    }

    @Override
    public void onNoteOpen() {
    }

    @Override
    public void onSettingsOpen() {
    }

    @Override
    public void onRefresh() {

        removeLayer(AUDIO_PLAYER_TAG);
    }

    /**
     * Opens the drawing panel with the drawing layer wired as both its drawing listener and menu
     * listener; the multimedia and annotation layers stay hidden until closeRightMenu restores
     * them.
     */
    @Override
    public void onShareClick() {

        DrawingRightMenuView menuView = new DrawingRightMenuView(getContext());
        seekBar.setVisibility(View.GONE);
        setRightMenu(menuView);
        DrawingLayerView layer = (DrawingLayerView) layers.get(DRAWING_LAYER_TAG);
        menuView.setOnDrawingMenuViewListener(layer);
        menuView.addListener(layer);
        menuView.addListener(this);
        ((View) layers.get(MULTIMEDIA_LAYER_TAG)).setVisibility(View.GONE);
        ((View) layers.get(ANNOTATION_LAYER_TAG)).setVisibility(View.GONE);

    }

    /**
     * Applies the stored multimedia visibility preference again.
     */
    @Override
    public void onPanelOpened() {



        ((View) layers.get(MULTIMEDIA_LAYER_TAG)).setVisibility(preferences.isMultimediaVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * On a two-page spread the user picks the page for the note: with currentPage 10 on the left
     * the choices are 10 and 11, on the right 9 and 10. Item 0 is a disabled title in group 1, and
     * the second click listener replaces the first, so only ids 111 and 112 create an annotation.
     * On a single page, currentPage is annotated directly.
     */
    @Override
    public void onAnnotationClick(View view) {

        boolean doublePage = ViewUtils.isSpread(getContext(), currentPage, book.getNumberOfPages());
        final boolean isLeft = ViewUtils.isLeftPage(getContext(), currentPage, book.getNumberOfPages());

        final AnnotationLayerView annotationLayer = ((AnnotationLayerView) layers.get(ANNOTATION_LAYER_TAG));

        if (doublePage) {

            popupMenu = new PopupMenu(getContext(), view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return false;
                }
            });

            popupMenu.getMenu().add(1, 0, 1, getResources().getString(R.string.add_annotation_title_double_page));
            popupMenu.getMenu().add(2, 111, 1, getResources().getString(R.string.add_annotation_page_option, currentPage + (isLeft ? 0 : -1)));
            popupMenu.getMenu().add(2, 112, 2, getResources().getString(R.string.add_annotation_page_option, currentPage + (isLeft ? 1 : 0)));
            popupMenu.getMenu().setGroupEnabled(1, false);
            popupMenu.getMenu().setGroupCheckable(1, false, false);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 0:
                            break;
                        case 111:
                            annotationLayer.createAnnotation(currentPage + (isLeft ? 0 : -1));
                            return true;
                        case 112:
                            annotationLayer.createAnnotation(currentPage + (isLeft ? 1 : 0));
                            return true;
                    }
                    return false;
                }
            });

            popupMenu.show();
        } else {

            annotationLayer.createAnnotation(currentPage);
        }
    }

    /**
     * Progress is zero-based, so the label is built for page progress + 1.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        setSeekBarLabel(progress + 1);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        this.seekBar.setShowHelp(true);
    }

    /**
     * Turns the released position back into a page (progress 4 gives page 5) and shows it through
     * the page view; updatePageState is not called here.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        currentPage = this.seekBar.getProgress() + 1;
        pageView.showPage(currentPage);
        this.seekBar.setShowHelp(false);

    }

    @Override
    public void onPrevPage() {

        openSettingsMenu();
    }

    @Override
    public void onNextPage() {
        //not implemented
    }

    /**
     * Opens the cropping panel over the current page rectangle. The crop layer listens to the
     * panel and is registered under its tag, which closeRightMenu and onMenuClosed remove.
     */
    @Override
    public void onZoomIn() {
        CroppingLayerView cropLayer = new CroppingLayerView(getContext());
        cropLayer.setup(this, pageView.getPageRect());
        BaseRightMenuView menuView = new CroppingRightMenuView(getContext(), cropLayer);
        seekBar.setVisibility(View.GONE);
        setRightMenu(menuView);
        menuView.addListener(cropLayer);
        menuView.addListener(this);
        ((View) layers.get(MULTIMEDIA_LAYER_TAG)).setVisibility(View.GONE);
        ((View) layers.get(ANNOTATION_LAYER_TAG)).setVisibility(View.GONE);
        addLayer(CROPPING_LAYER_TAG, cropLayer);
    }

    /**
     * Returns to the page saved by onGoToPage and clears it; with none saved, -1 goes to
     * setCurrentPage, which moves only if isValidPage accepts it.
     */
    @Override
    public void onZoomOut() {
        setCurrentPage(pageBeforeLink);
        pageBeforeLink = -1;
    }

    /**
     * Moves only to a page isValidPage accepts, but updatePageState runs either way, re-sending
     * the unchanged page when the target is rejected.
     */
    public void setCurrentPage(int newPage) {
        if (pages.isValidPage(newPage)) {
            currentPage = newPage;
            pageView.showPage(currentPage);
        }
        updatePageState();
    }

    /**
     * Handled like onQueryChanged, as a failed sync.
     */
    @Override
    public void onCancel() {
        hideProgress();
        finishAfterSync();
        new CloudSyncFeedbackView(getContext(), this).showConnectionResult(Boolean.FALSE);
        hideProgress();
    }

    /**
     * Redraws the page view when the panel closes.
     */
    @Override
    public void onPanelClosed() {
        pageView.redraw();
    }

    @Override
    public void onVolumeChange() {
    }

    @Override
    public void onWordLookup() {
    }

    /**
     * Unregisters from the sync manager, matching the addListener call in the constructor.
     */
    @Override
    public void onDetached() {
        super.onDetached();
        syncManager.removeListener(this);
    }


    /**
     * Back navigation finishes the screen through finishWithSync, syncing first if needed, and
     * always reports the event as handled.
     */
    @Override
    public boolean canGoBack() {
        finishWithSync();

        return true;
    }

    /**
     * Set on the page view by the constructor; each onPageRendered triggers the delayed layer
     * refresh.
     */
    public interface PageRenderListener {
        public void onPageRendered();
    }

}
