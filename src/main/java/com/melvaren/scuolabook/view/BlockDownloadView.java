/*
 * Shows the download row for one section of a book: text with its title and page range, a size,
 * and a row of per-type asset counts. bind formats the text, finds the assets row and passes the
 * values to setup in DownloadView; counts are filled only when the section hasLastViewed,
 * otherwise the whole row is hidden. Count labels and their format strings are found by resource
 * name at runtime, so each asset type needs a view id and string resources with matching names.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.DownloadViewListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.storage.ViewUtils;

/**
 * Download view for a block of a book.
 *
 * Displays the block download status and the count of its assets.
 */
public class BlockDownloadView extends DownloadView {

    /**
     * Only assigned in bind, and setState changes its alpha, so bind must run before setState.
     */
    private RowLayout assetsLayout;
    private Section block;

    /**
     * Constructor.
     * @param context context.
     * @param block block shown by this view.
     */
    public BlockDownloadView(Context context, Section block) {
        super(context);
        this.block = block;
    }

    @Override
    public int getLayoutId() {
        return R.layout.block_download;
    }

    /**
     * Looks up a resource by name and type ("id" or "string") in the app's own package;
     * Resources.getIdentifier returns 0 when no such name exists.
     */
    private int getAssetResourceId(String assetType, String prefix) {
        return getResources().getIdentifier(assetType, prefix, getContext().getPackageName());
    }

    private void setAssetCountText(int count, int id, String assetType) {
        // The label's id is the type plus "_assets", so "doc" reads the view named doc_assets.
        TextView assetView = (TextView)findViewById(getAssetResourceId(assetType + "_assets", "id"));
        assetView.setText(String.format(resString(id), count));
        assetView.setVisibility(count <= 0 ? GONE : VISIBLE);
    }

    private void setAssetCount(int count, String assetType) {
        // Picks the plural string when there is more than one: a count of 3 for "doc" uses
        // asset_more_doc, while 1 or 0 uses asset_doc.
        int stringId = getAssetResourceId((count > 1 ? "asset_more_" : "asset_") + assetType, "string");
        setAssetCountText(count, stringId, assetType);
    }

    private void setAssetCountForType(int count, String assetType) {
        // These types always use the single asset_ string, whatever the count.
        int stringId = getAssetResourceId("asset_" + assetType, "string");
        setAssetCountText(count, stringId, assetType);
    }

    @Override
    protected void setState(float alpha, boolean downloadVisible, boolean archiveVisible, boolean updateVisible, boolean cancelVisible, boolean progressVisible) {
        super.setState(alpha, downloadVisible, archiveVisible, updateVisible, cancelVisible, progressVisible);
        // The asset row fades with the rest of the row's state.
        assetsLayout.setAlpha(alpha);
    }

    @Override
    public String getConfirmDialogTitle() {
        return getResources().getString(R.string.confirm_dialog_delete_block_question);
    }

    @Override
    public void bind(BookEntry book, DownloadViewListener downloadViewListener) {
        String downloadText;
        String format;

        // Sections with pages show "title, first page, last page"; sections without pages show
        // only the title.
        if (block.pageCount() > 0) {
            int startPage = block.getFirstPage().getValue();
            int endPage = block.getLastPage().getValue();
            format = resString(R.string.text_block_download);
            downloadText = String.format(format, block.getTitle(), startPage, endPage);
        } else {
            format = resString(R.string.text_block_download_without_page);
            downloadText = String.format(format, block.getTitle());
        }

        assetsLayout = (RowLayout)findViewById(R.id.assets);
        setup(downloadText, ViewUtils.toMegabytes(block.getLastViewed()), true,
                book.isLicensed() && block.hasLastViewed(), block.hasFlaggedPage(), block.allPagesComplete(),
                downloadViewListener);


        if (block.hasLastViewed()) {
            setAssetCount(block.documentCount(), "doc");
            setAssetCount(block.galleryCount(), "gallery");
            setAssetCountForType(block.videoCount(), "video");
            setAssetCountForType(block.audioCount(), "audio");
            setAssetCount(block.html5Count(), "html5");
            setAssetCount(block.updateCount(), "update");
            setAssetCountForType(block.zoomCount(), "zoom");
        } else {
            assetsLayout.setVisibility(GONE);
        }
    }

    /**
     * Get the block bound to this view.
     *
     * @return block.
     */
    public Section getBlock() {
        return block;
    }
}
