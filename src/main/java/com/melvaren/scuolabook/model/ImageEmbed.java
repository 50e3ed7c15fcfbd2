package com.melvaren.scuolabook.model;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.storage.LocalFileStore;

import java.io.File;
import java.util.Locale;

/**
 * Links an embed tag inside annotation text to the image file stored for that annotation. applyTo
 * then shows the image in place of the tag in an Editable. The image path comes from
 * LocalFileStore, built from the root path, the annotation id and the embed id. The image is
 * reloaded and the span rebuilt on every applyTo call.
 */
public class ImageEmbed {
    private String embedTag;
    private String embedId;
    private String imagePath;
    private ImageSpan spn;
    private boolean loadedImage = false;

    public ImageEmbed(String rootPath, long annotationId, String embedId) {
        this.embedId = embedId;
        this.imagePath = LocalFileStore
                .getAnnotationImagePath(rootPath, String.valueOf(annotationId), embedId);
        // Builds the tag from embedId: id "a1" gives <embed id="a1" format="png" type="image" />.
        // It matches only text written in exactly that form.
        this.embedTag = String.format(Locale.ENGLISH, "<embed id=\"%s\" format=\"png\" type=\"image\" />", embedId);
    }

    /**
     * Keeps the text already matched in the note as the tag, so applyTo finds it even if its
     * spacing or attribute order differs from the generated form.
     */
    public ImageEmbed(String rootPath, long annotationId, String embedId, String fullMatch) {
        this.embedId = embedId;
        this.embedTag = fullMatch;
        this.imagePath = LocalFileStore
                .getAnnotationImagePath(rootPath, String.valueOf(annotationId), embedId);
    }

    /**
     * Loads the image when the file exists. A missing file or a read error falls back to the
     * gallery drawable as a placeholder.
     */
    private void loadImage(boolean limitSize) {
        Drawable drawable = null;
        try {
            File imgFile = new File(imagePath);
            if (imgFile.exists()) {
                drawable = Drawable.createFromPath(imagePath);
                loadedImage = true;
            }
        } catch (Exception ex) {
            // falls back to the placeholder below
        }
        if (drawable == null) {
            drawable = ScuolabookApplication.getContext().getResources().getDrawable(R.drawable.gallery);
        }
        int w = scaleDimension(drawable.getIntrinsicWidth(), limitSize);
        int h = scaleDimension(drawable.getIntrinsicHeight(), limitSize);
        // The ImageSpan takes its size from these bounds.
        drawable.setBounds(0, 0, w, h);
        spn = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }

    /**
     * With limitSize set, the value is halved by integer division, so 301 becomes 150.
     */
    public int scaleDimension(int valueToScale, boolean limitSize) {
        return !limitSize ? valueToScale : valueToScale / 2;
    }

    public String getEmbedTag() {
        return embedTag;
    }

    public void applyTo(Editable text, boolean limitSize) {
        int indexOfTag, indexOfEnd;
        loadImage(limitSize);
        String editable = text.toString();
        // Only the first occurrence of the tag gets the span. If the tag is absent, the span is
        // built but not applied.
        if (editable.contains(embedTag)) {
            indexOfTag = editable.indexOf(embedTag);
            indexOfEnd = indexOfTag + embedTag.length();
            text.setSpan(spn, indexOfTag, indexOfEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public String getEmbedId() {
        return embedId;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Only loadImage sets this flag, so it stays false until applyTo has run.
     */
    public boolean isLoaded() {
        return loadedImage;
    }
}
