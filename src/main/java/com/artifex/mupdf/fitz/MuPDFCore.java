/*
 * Opens a document from a path or a byte buffer through MuPDF's Document class and renders its
 * pages into Android bitmaps, one page per screen or as two-page spreads. The keyed constructors
 * first pass the path to a native method, and one of them checks an expiry date in the string it
 * returns. They then open the file into a second, inner MuPDFCore whose document this instance
 * borrows. Rendering, search and widget calls first move the shared current page with gotoPage and
 * then call native methods, so most of them are synchronized on this instance. Page counts and the
 * current page are cached, and openGuide resets them when it swaps in a new buffer.
 */
package com.artifex.mupdf.fitz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.artifex.mupdf.fitz.android.AndroidDrawDevice;
import com.melvaren.scuolabook.exception.EmptyException;
import com.melvaren.scuolabook.exception.NetworkException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MuPDFCore implements IMuPDFCore {
    private static final String TAG = "MuPDFCore";
    /**
     * Inner instance that owns the opened document in the keyed constructors and in openGuide;
     * hasChanges and save delegate to it, so they need it set.
     */
    private MuPDFCore core;
    private Document doc;
    /**
     * Set to 1 only after a document opened successfully, and to 0 on failure or onDestroy; the
     * constructors and openGuide test it to decide whether to throw.
     */
    private long globals;

    private byte fileBuffer[];
    /**
     * Index of the page last loaded by gotoPage; -1 means none, so the first gotoPage always loads
     * a page.
     */
    private int pageNum = -1;
    /**
     * -1 until countPages caches the count; openGuide resets it so that a new buffer is recounted.
     */
    private int numPages = -1;
    /**
     * 1 or 2, enforced by setDisplayPages; 2 makes the page numbers given to drawPage, updatePage
     * and getPageSize refer to spreads.
     */
    private int displayPages = 1;
    /**
     * gotoPage sets these from getPageWidth and getPageHeight, which return 300 and 400.
     */
    public float pageWidth;
    public float pageHeight;
    public int nThread = 1;
    private String mFileName;
    private int resolution;

    /**
     * Opens the buffer directly into this instance's doc, with magic handed to
     * Document.openDocument to pick the format. The page count is taken here rather than lazily.
     */
    public MuPDFCore(byte buffer[], String magic) {
        doc = Document.openDocument(buffer, magic);
        resolution = 160;
        pageNum = -1;
        numPages = doc.countPages();
    }

    public MuPDFCore(String filename) {
        doc = Document.openDocument(filename);
        resolution = 160;
        pageNum = -1;
        numPages = doc.countPages();
    }

    /**
     * The native setObfKey receives the path and key and returns a '|'-separated string whose last
     * field is checked as an expiry date before the file is opened. A past or unreadable date, or
     * a failed open, becomes a NetworkException. An UnsatisfiedLinkError is only logged, then
     * turns into a NetworkException through the globals check. If openFile returns null, reading
     * core.doc throws NullPointerException, which lands in the general catch. numPages stays -1,
     * so countPages counts from the borrowed doc.
     */
    public MuPDFCore(String filename, long digita, int d) throws NetworkException {

        globals = 0;
        try {
            String bids = setObfKey(filename, digita);
            checkExpiryDate(bids);
            core = openFile(filename);
            doc = core.doc;
            globals = 1;
        }catch(UnsatisfiedLinkError e) {
            Log.e("MuPDFCore", e.getMessage());
            globals = 0;
        }catch(Exception e) {
            Log.e("Unable to open pdf", filename);
            globals = 0;
            throw new NetworkException("Failed to open "+filename, e);
        }
        if (globals == 0) {
            throw new NetworkException("Failed to open [unsatisfied link error]: "+filename);
        }

    }

    /**
     * Same open path without the expiry check: the key is 0 and setObfKey's result is not used.
     * setObfKey runs outside the try, so an error from it propagates as is, while any exception
     * from opening becomes a NetworkException without its cause.
     */
    public MuPDFCore(String f, int clientVersion) throws NetworkException {
        globals = 0;
        setObfKey(f, 0);
        try {
            core = openFile(f);
            doc = core.doc;
            globals = 1;
        }  catch(Exception e) {
            Log.e("Unable to open pdf", f);
            globals = 0;
        }
        if (globals == 0) {
            throw new NetworkException("Failed to open "+f);
        }

    }

    /**
     * Compares at day precision: today is formatted and reparsed, which drops its time of day, so
     * an expiry equal to today passes and one a day earlier fails. A string with no '|' is parsed
     * whole, and an unparsable field also throws EmptyException.
     */
    private void checkExpiryDate(String bids) throws EmptyException {
        String[] sp = bids.split("\\|");
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date dFrom = sdf.parse(sp[sp.length - 1]);
            Date dTo = sdf.parse(sdf.format(new Date()));
            if (dFrom.compareTo(dTo) < 0) throw new EmptyException();
        } catch (ParseException e) {
            throw new EmptyException();
        }
    }

    private String setObfKey(String filename) {
        return setObfKey(filename, 0);
    }

    private synchronized int countPagesSynchronized() {
        return doc.countPages();
    }

    private Bitmap.Config getBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    /**
     * Replaces core with a new instance opened from the buffer and returns it, or returns null if
     * the constructor throws; in that case core keeps its previous value.
     */
    private MuPDFCore openBuffer(byte buffer[], String magic)
    {
        System.out.println("Trying to open byte buffer");
        try {
            core = new MuPDFCore(buffer, magic);
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
        return core;
    }


    /**
     * Stores the last path segment in mFileName (the whole string when there is no '/'), then
     * opens the path into a new inner instance held in core. Exceptions, out-of-memory and missing
     * native code all return null instead of propagating.
     */
    private MuPDFCore openFile(String f) {
        int idx = f.lastIndexOf('/');
        String file;
        if (idx == -1)
            file = f;
        else
            file = f.substring(idx + 1);
        mFileName = new String(file);
        try
        {
            core = new MuPDFCore(f);
        }
        catch (Exception e)
        {
            System.out.println(e);
            return null;
        }
        catch (OutOfMemoryError e) {
            //  out of memory is not an Exception, so we catch it separately.
            System.out.println(e);
            return null;
        }
        catch (UnsatisfiedLinkError e) {
            System.out.println(e);
            return null;
        }
        return core;
    }

    private native String setObfKey(String filename, long key);
    private native boolean authenticatePasswordInternal(String password);
    private native boolean needsPasswordInternal();
    private native boolean hasOutlineInternal();
    private native int passClickEventInternal(int page, float x, float y);
    private native byte[] textAsHtml();
    private native RectF[] searchPage(String text);
    private native void updatePageInternal(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH);

    @Override
    public native void drawPage(Bitmap bitmap, int pageW, int pageH,
                                int patchX, int patchY,
                                int patchW, int patchH, int pageNumber);
    private native int setFocusedWidgetTextInternal(String text);
    private native void setFocusedWidgetChoiceSelectedInternal(String [] selected);
    private native String [] getFocusedWidgetChoiceOptions();
    private native String [] getFocusedWidgetChoiceSelected();
    private native String getFocusedWidgetTextInternal();
    private native void addStrikeOutAnnotationInternal(RectF [] hits);
    private native int getFocusedWidgetTypeInternal();
    private native RectF[] getWidgetAreasInternal(int pageNumber);


    @Override
    public int countPages() {
        // Counted once under the lock and cached; the keyed constructors leave numPages at -1, so
        // the first call does the count.
        if (numPages < 0)
            numPages = countPagesSynchronized();

        return numPages;
    }

    /**
     * Counts screens in two-page mode. For example, 10 pages give 10/2+1 = 6 displays, and 9 pages
     * give 9/2+1 = 5 (the last one shows pages 7 and 8).
     */
    public int countDisplays() {
        int pages = countPages();
        return pages / 2 + 1;
    }

    @Override
    public Integer getPageCount() {
        return countPages();
    }

    @Override
    public Bitmap drawPageBmp(int pageNo, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        // Renders the whole page scaled to fit pageW; pageH and the patch arguments are not used.
        // The page is destroyed before returning, so only the bitmap outlives the call.
        Page page = doc.loadPage(pageNo);
        Bitmap bmp = AndroidDrawDevice.drawPage(page, AndroidDrawDevice.fitPageWidth(page, pageW));
        page.destroy();

        return bmp;
    }

    @Override
    public synchronized Bitmap drawPage(int pageNumber, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        Canvas canvas = null;
        Bitmap bmp = null;
        try {
            bmp = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmp);
            canvas.drawColor(Color.TRANSPARENT);
            Log.d(TAG, "drawPage " + pageNumber);
            Log.d(TAG, "canvas: "+canvas);
            // Single-page mode and the first spread draw one page directly. The native call gets
            // the field pageNum, which is the index after gotoPage clamped it.
            if(displayPages == 1 || pageNumber == 0) {
                gotoPage(pageNumber);
                drawPage(bmp, pageW, pageH, patchX, patchY, patchW, patchH, pageNum);
            } else if(displayPages == 2 && countPages() % 2 == 0 && pageNumber == countPages() / 2) {
                gotoPage(pageNumber*2+1);
                drawPage(bmp, pageW, pageH, patchX, patchY, patchW, patchH, pageNum);
            } else {
                int firstPage;
                // Spread n starts at page 2n-1, so spread 1 is pages 1 and 2 and spread 3 is pages
                // 5 and 6.
                if(pageNumber == 0) firstPage = 0;
                   else firstPage = pageNumber*2-1;
                int leftW = pageW / 2;
                int rightW = pageW - leftW;

                // cLeftW is how much of the patch lies in the left half. With pageW 1000, patchX
                // 300 and patchW 400, leftW is 500, cLeftW is 200 and cRightW is 200; with patchX
                // 600, cLeftW clamps to 0 and the whole patch falls on the right.
                int cLeftW = Math.min(leftW, leftW-patchX);
                if(cLeftW <0) cLeftW = 0;

                int cRightW = patchW-cLeftW;
                // With an odd page count the last spread starts at the last page, so the right
                // half stays black and only the left half is drawn.
                if(firstPage == countPages()-1) {
                    canvas.drawColor(Color.BLACK);
                    if(cLeftW > 0) {
                        Bitmap bmLeft = Bitmap.createBitmap(cLeftW, patchH, getBitmapConfig());
                        gotoPage(firstPage);
                        int pX = cLeftW==0?patchX-leftW:0;
                        drawPage(bmLeft, leftW, pageH, pX, patchY, cLeftW, patchH, pageNum);
                        canvas.drawBitmap(bmLeft, 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
                        bmLeft.recycle();
                    }
                } else if(firstPage == 0) {
                    canvas.drawColor(Color.BLACK);
                    if(cRightW > 0) {
                        Bitmap bmRight = Bitmap.createBitmap(cRightW, patchH, getBitmapConfig());
                        gotoPage(firstPage);
                        int pX = cLeftW==0?patchX-leftW:0;
                        drawPage(bmRight, rightW, pageH, pX, patchY, cRightW, patchH, pageNum);
                        canvas.drawBitmap(bmRight, cLeftW, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
                        bmRight.recycle();
                    }
                } else {
                    Log.d("bitmap width",""+bmp.getWidth());
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    // Each half is rendered into its own temporary bitmap, copied onto the patch
                    // at x = 0 or cLeftW, and recycled at once to release its pixels.
                    if(cLeftW > 0) {
                        Bitmap bmLeft = Bitmap.createBitmap(cLeftW, patchH, getBitmapConfig());
                        gotoPage(firstPage);
                        drawPage(bmLeft, leftW, pageH, patchX, patchY, cLeftW, patchH, pageNum);
                        canvas.drawBitmap(bmLeft, 0f, 0f, paint);
                        bmLeft.recycle();
                    }
                    if(cRightW > 0) {
                        Bitmap bmRight = Bitmap.createBitmap(cRightW, patchH, getBitmapConfig());
                        gotoPage(firstPage+1);
                        // When the patch starts inside the right half, pX moves patchX into that
                        // half's coordinates: patchX 600 with leftW 500 gives 100.
                        int pX = cLeftW==0?patchX-leftW:0;
                        drawPage(bmRight, rightW, pageH, pX, patchY, cRightW, patchH, pageNum);
                        canvas.drawBitmap(bmRight, cLeftW, 0f, paint);
                        bmRight.recycle();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // On out-of-memory the patch is cleared and still returned; if the first allocation
            // failed, bmp is null and null is returned.
            Log.i(TAG, "draw page "+ pageNumber +"failed", e);
            if(canvas != null) canvas.drawColor(Color.TRANSPARENT);
        }
        return bmp;
    }

    @Override
    public synchronized RectF[] searchPage(int pageNumber, String text) {
        // Moves to the page first because the native search takes only the text.
        gotoPage(pageNumber);
        return searchPage(text);
    }

    @Override
    public void gotoPage(int pageNum) {
        // Out-of-range numbers are clamped to the first or last page instead of failing; pageNum
        // here is the parameter, and this.pageNum is the cached field. The loaded page object is
        // not kept, so only the index and the fixed sizes are stored.
        if(pageNum > countPages()-1) pageNum = countPages()-1;
        else if(pageNum < 0) pageNum = 0;

        // Returns early when the page is already current, so repeated calls for one page skip the
        // reload.
        if(this.pageNum == pageNum) return;

        doc.loadPage(pageNum);
        this.pageNum = pageNum;
        pageWidth = getPageWidth();
        pageHeight = getPageHeight();

    }

    @Override
    public void stopAlerts() {

    }

    @Override
    public void startAlerts() {

    }

    @Override
    public void destroying() {

    }


    @Override
    public synchronized boolean authenticatePassword(String password) {
        return authenticatePasswordInternal(password);
    }

    @Override
    public synchronized boolean needsPassword() {
        return needsPasswordInternal();
    }

    @Override
    public synchronized boolean hasOutline() {
        return hasOutlineInternal();
    }

    @Override
    public synchronized boolean hasChanges() {
        // Needs core, which only the keyed constructors and openGuide set; the first two
        // constructors leave it null.
        return core.hasChanges();
    }

    @Override
    public synchronized boolean setFocusedWidgetText(int pageNumber, String text) {
        gotoPage(pageNumber);
        return setFocusedWidgetTextInternal(text) != 0;
    }

    @Override
    public synchronized void setFocusedWidgetChoiceSelected(String[] selected) {
        setFocusedWidgetChoiceSelectedInternal(selected);
    }

    @Override
    public synchronized RectF[] getWidgetAreas(int pageNumber) {
        // Unlike the other page calls, this one passes the page number to native code instead of
        // calling gotoPage.
        return getWidgetAreasInternal(pageNumber);
    }

    @Override
    public synchronized void addStrikeOutAnnotation(int pageNumber, RectF[] lines) {
        gotoPage(pageNumber);
        addStrikeOutAnnotationInternal(lines);
    }

    @Override
    public void setDisplayPages(int pages) {
        if(pages > 0 && pages <= 2)
            displayPages = pages;
        else
            throw new IllegalStateException("MuPDFCore can only handle 1 or 2 pages per screen!");
    }

    @Override
    public int getDisplayPages() {
        return displayPages;
    }

    @Override
    public synchronized byte[] html(int pageNumber) {
        gotoPage(pageNumber);
        return textAsHtml();
    }

    @Override
    public void reload() {
    }


    @Override
    public synchronized void save() {
        core.save();
    }

    @Override
    public synchronized void onDestroy() {
        globals = 0;
    }

    @Override
    public void openGuide(byte[] f) throws NetworkException {
        // Opens the bytes with an empty magic string. On success it borrows the new inner doc and
        // resets numPages and pageNum so that counts and the current page are recomputed; on
        // failure the old doc stays and NetworkException is thrown.
        fileBuffer = f;
        globals = 0;
        if (openBuffer(f, "") != null) {
            doc = core.doc;
            numPages = -1;
            pageNum = -1;
            globals = 1;
        }
        if (globals == 0) {
            throw new NetworkException("Failed to open buffer");
        }
    }

    @Override
    public PointF getPageSize(int pageNum) {
        synchronized (this) {
            // Returns the screen size for a display index. Because every page reports 300 x 400,
            // the result is 300 x 400 for one page and 600 x 400 for a spread.
            if(displayPages == 1 || pageNum == 0) {
                gotoPage(pageNum);
                return new PointF(pageWidth, pageHeight);
            } else if(displayPages == 2 && countPages() % 2 == 0 && pageNum == countPages() / 2) {
                gotoPage(pageNum);
                return new PointF(pageWidth, pageHeight);
            } else {
                gotoPage(pageNum);
                // The document's first and last pages fill one half of a spread, so their width is
                // doubled rather than added to a neighbour's.
                if(pageNum == countPages()-1 || pageNum == 0) return new PointF(pageWidth*2f, pageHeight);
                float pW,pH;
                pW = pageWidth;
                pH = pageHeight;
                // Moving to the next page overwrites pageWidth and pageHeight, so the first page's
                // values are saved beforehand; the taller of the two heights is kept.
                gotoPage(pageNum+1);
                pW+=pageWidth;
                pH = Math.max(pH, pageHeight);

                return new PointF(pW,pH);
            }
        }
    }

    @Override
    public void getPageSize(int pageNumber, Size size) {
        // Here pageNumber is one-based, so 1 loads page 0. The document is laid out at the fixed
        // 300 x 400 with em size 8, and that fixed size is what goes into size.
        doc.loadPage(pageNumber-1);
        doc.layout(getPageWidth(), getPageHeight(), 8f);
        size.width = (int)getPageWidth();
        size.height =(int)getPageHeight();
    }

    /**
     * Mutable width and height pair; clone gives an independent copy, so a caller can keep a size
     * that later getPageSize calls won't overwrite.
     */
    public static class Size implements Cloneable
    {
        public int width = 0;
        public int height = 0;
        public Size() {}
        public Size(int w, int h)
        {
            width = w;
            height = h;
        }
        @Override
        public Size clone()
        {
            return new Size(width, height);
        }
    }

    public synchronized Bitmap updatePage(BitmapHolder h, int pageNumber,
                             int pageW, int pageH,
                             int patchX, int patchY,
                             int patchW, int patchH) {
        Bitmap old_bm = h.getBm();

        // Returns null when the holder has no bitmap or it was recycled; otherwise it works on a
        // mutable ARGB_8888 copy, so the holder's bitmap is not changed.
        if (old_bm == null || old_bm.isRecycled())
            return null;

        Bitmap bm = old_bm.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = null;
        try {
            canvas = new Canvas(bm);
            canvas.drawColor(Color.TRANSPARENT);
            if(displayPages == 1) {
                updatePageInternal(bm, pageNumber, pageW, pageH,
                        patchX, patchY,
                        patchW, patchH);
            } else {
                // Maps a spread index to its first page: 0 stays 0 and n becomes 2n-1, so 3
                // becomes 5, whose right neighbour is 6.
                if(pageNumber == 0) pageNumber = 0;
                else pageNumber = pageNumber*2-1;

                int leftW = pageW / 2;
                int rightW = pageW - leftW;

                // Here the left width is capped by patchW: pageW 1000, patchX 300 and patchW 100
                // give min(100, 200) = 100 and a cRightW of 0.
                int cLeftW = Math.min(patchW, leftW-patchX);
                if(cLeftW <0) cLeftW = 0;

                int cRightW = patchW-cLeftW;
                if(pageNumber == countPages()-1) {
                    if(cLeftW > 0) {
                        Bitmap bmLeft = Bitmap.createBitmap(bm, 0, 0, cLeftW, patchH);
                        updatePageInternal(bmLeft, pageNumber, leftW, pageH, cLeftW==0?patchX-leftW:0, patchY, cLeftW, patchH);
                        canvas.drawBitmap(bmLeft, 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
                        bmLeft.recycle();
                    }
                } else if(pageNumber == 0) {
                    if(cRightW > 0) {
                        Bitmap bmRight = Bitmap.createBitmap(bm,cLeftW,0,cRightW,patchH);
                        gotoPage(pageNumber);
                        updatePageInternal(bmRight, pageNumber, rightW, pageH, cLeftW==0?patchX-leftW:0, patchY, cRightW, patchH);
                        canvas.drawBitmap(bmRight, cLeftW, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
                        bmRight.recycle();
                    }
                } else {
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    // Each half is cut from the copy, updated by native code, then drawn back onto
                    // the copy at its own offset.
                    if(cLeftW > 0) {
                        Bitmap bmLeft = Bitmap.createBitmap(bm, 0, 0, cLeftW<bm.getWidth()?cLeftW:bm.getWidth(), patchH);
                        updatePageInternal(bmLeft, pageNumber, leftW, pageH, patchX, patchY, cLeftW, patchH);
                        canvas.drawBitmap(bmLeft, 0f, 0f, paint);
                        bmLeft.recycle();
                    }
                    if(cRightW > 0) {
                        Bitmap bmRight = Bitmap.createBitmap(bm,cLeftW,0,cRightW,patchH);
                        updatePageInternal(bmRight, pageNumber+1, rightW, pageH, cLeftW==0?patchX-leftW:0, patchY, cRightW, patchH);
                        canvas.drawBitmap(bmRight, cLeftW, 0f, paint);
                        bmRight.recycle();
                    }
                }
            }

            return bm;
        } catch (OutOfMemoryError e) {
            // On out-of-memory the copy is cleared and returned.
            Log.e(TAG, "update page "+pageNumber+"failed", e);
            if(canvas != null) canvas.drawColor(Color.TRANSPARENT);
            return bm;
        }
    }

    /**
     * Draws the whole page, with the patch being the full pageW x pageH at the origin.
     */
    public synchronized void drawSinglePage(int pageNumber, Bitmap bm, int pageW, int pageH) {
        drawPageSynchronized(pageNumber, bm, pageW, pageH, 0, 0, pageW, pageH);
    }

    /**
     * Holds the lock across gotoPage and the native draw, so another thread cannot change the
     * current page between the two steps.
     */
    public synchronized void drawPageSynchronized(int pageNumber, Bitmap bm,
                              int pageW, int pageH,
                              int patchX, int patchY,
                              int patchW, int patchH) {
        gotoPage(pageNumber);
        drawPage(bm, pageW, pageH, patchX, patchY, patchW, patchH, pageNum);

    }

    /**
     * Same steps as drawPageSynchronized, but without taking the lock.
     */
    public void drawPage_old(int pageNumber, Bitmap bm,
                         int pageW, int pageH,
                         int patchX, int patchY,
                         int patchW, int patchH) {
        gotoPage(pageNumber);
        drawPage(bm, pageW, pageH, patchX, patchY, patchW, patchH, pageNum);

    }

    /**
     * Fixed size used for every page: gotoPage copies it into pageWidth and pageHeight, and
     * getPageSize(int, Size) lays out with it.
     */
    public float getPageWidth() {
        return 300;
    }

    public float getPageHeight() {
        return 400;
    }

}
