/*
 * Drawing side menu where the user picks pen, highlighter or eraser, then one of two colours, one
 * of two stroke widths and a free or straight style. The choice is kept as a mode plus resource
 * ids in mode, colorRes, strokeRes and strokeStyle. After any tool, colour, stroke or style click,
 * the ids are resolved to a colour int and a pixel width and sent to the PageNavigationListener.
 * Pen uses onPageChanged, highlighter uses onPageScrolled, and eraser uses onPageSelected with the
 * width only. The bin button clears the page through onPageReset after a confirmation dialog.
 * Clicks do nothing until setOnDrawingMenuViewListener wires the buttons.
 */
package com.melvaren.scuolabook.menuview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.dialogs.ConfirmDialog;
import com.melvaren.scuolabook.menuview.listener.PageNavigationListener;

@SuppressLint("NewApi")
public class DrawingRightMenuView extends BaseRightMenuView implements ConfirmDialog.ConfirmListener {

    /**
     * colorRes and strokeRes hold resource ids, not resolved colours or pixels; strokeStyle is
     * FREE_STROKE or STRAIGHT_STROKE.
     */
    private int mode, strokeRes, colorRes, strokeStyle;
    /**
     * Pen uses the small and middle pen widths; highlighter and eraser use the middle highlighter
     * and big widths.
     */
    private static int SMALL_STROKE = R.dimen.small_stroke,
            MIDDLE_PEN_STROKE = R.dimen.middle_pen_stroke,
            MIDDLE_HIGHLIGHTER_STROKE = R.dimen.middle_highlighter_stroke,
            BIG_STROKE = R.dimen.big_stroke;

    /**
     * Pen offers blue and red, and highlighter offers yellow and green.
     */
    private static int BLUE_COLOR = R.color.blue,
            RED_COLOR = R.color.red,
            YELLOW_COLOR = R.color.yellow,
            GREEN_COLOR = R.color.green;

    private static int STRAIGHT_STROKE = 1, FREE_STROKE = 0;
    public static int PEN_MODE = 0, HIGHLIGHTER_MODE = 1, ERASER_MODE = 2;

    private View separatorView;
    private ImageButton penButton, highlighterButton, eraserButton,
            firstColorButton, secondColorButton,
            firstStrokeButton, secondStrokeButton,
            freeStrokeButton, straightStrokeButton, binButton;

    private PageNavigationListener listener;
    private ConfirmDialog confirmDialog;

    public DrawingRightMenuView(Context context) {
        super(context);
    }

    public DrawingRightMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawingRightMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns true when v is a tool button, so onClick knows to report the new state.
     */
    private boolean handleToolButton(View v) {
        if(v.equals(penButton)) {
            selectPen();
            return true;
        }
        else if(v.equals(highlighterButton)) {
            selectHighlighter();
            return true;
        }
        else if(v.equals(eraserButton)) {
            selectEraser();
            return true;
        }
        return false;
    }

    private boolean handleColorButton(View v) {
        if(v.equals(firstColorButton)) {
            firstColorButton.setSelected(true);
            secondColorButton.setSelected(false);
            // Only PEN_MODE is tested, so the first colour gives blue for the pen and yellow in
            // any other mode.
            colorRes = mode == PEN_MODE ? BLUE_COLOR : YELLOW_COLOR;
            return true;
        } else if(v.equals(secondColorButton)) {
            firstColorButton.setSelected(false);
            secondColorButton.setSelected(true);
            colorRes = mode == PEN_MODE ? RED_COLOR : GREEN_COLOR;
            return true;
        }
        return false;
    }

    /**
     * Shared by pen and highlighter. Restores the colour, separator and style controls that the
     * eraser hid, and hides the bin. Resets the selection to first colour, first stroke and
     * straight style, which matches the defaults that selectPen and selectHighlighter have just
     * stored.
     */
    private void showPenControls() {
        firstColorButton.setVisibility(View.VISIBLE);
        firstColorButton.setSelected(true);
        secondColorButton.setVisibility(View.VISIBLE);
        secondColorButton.setSelected(false);
        separatorView.setVisibility(View.VISIBLE);
        firstStrokeButton.setSelected(true);
        secondStrokeButton.setSelected(false);
        freeStrokeButton.setSelected(false);
        freeStrokeButton.setVisibility(View.VISIBLE);
        straightStrokeButton.setSelected(true);
        straightStrokeButton.setVisibility(View.VISIBLE);
        binButton.setVisibility(View.GONE);
    }

    private boolean handleStrokeButton(View v) {
        if(v.equals(firstStrokeButton)) {
            firstStrokeButton.setSelected(true);
            secondStrokeButton.setSelected(false);
            // Example: in pen mode the first stroke gives SMALL_STROKE. In highlighter mode, and
            // also in eraser mode, it gives MIDDLE_HIGHLIGHTER_STROKE, because only PEN_MODE is
            // tested.
            strokeRes = mode == PEN_MODE ? SMALL_STROKE : MIDDLE_HIGHLIGHTER_STROKE;
            return true;
        } else if(v.equals(secondStrokeButton)) {
            firstStrokeButton.setSelected(false);
            secondStrokeButton.setSelected(true);
            strokeRes = mode == PEN_MODE ? MIDDLE_PEN_STROKE : BIG_STROKE;
            return true;
        }
        return false;
    }

    /**
     * The eraser keeps colorRes unchanged, because its callback sends only a width. The stroke
     * buttons stay visible, with the second one selected to match BIG_STROKE.
     */
    private void selectEraser() {
        Resources resources = getContext().getResources();
        mode = ERASER_MODE;
        strokeRes = BIG_STROKE;
        strokeStyle = STRAIGHT_STROKE;
        firstColorButton.setVisibility(View.GONE);
        secondColorButton.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);
        firstStrokeButton.setSelected(false);
        secondStrokeButton.setSelected(true);
        firstStrokeButton.setImageDrawable(
                resources.getDrawable(R.drawable.drawing_toolbar_small_stroke));
        secondStrokeButton.setImageDrawable(
                resources.getDrawable(R.drawable.drawing_toolbar_middle_stroke));
        freeStrokeButton.setVisibility(View.GONE);
        straightStrokeButton.setVisibility(View.GONE);
        binButton.setVisibility(View.VISIBLE);
        penButton.setSelected(false);
        highlighterButton.setSelected(false);
        eraserButton.setSelected(true);
    }

    /**
     * Returns true when v is a style button, so onClick knows to report the new state.
     */
    private boolean handleStyleButton(View v) {
        if(v.equals(freeStrokeButton)) {
            freeStrokeButton.setSelected(true);
            straightStrokeButton.setSelected(false);
            strokeStyle = FREE_STROKE;
            return true;
        } else if(v.equals(straightStrokeButton)) {
            freeStrokeButton.setSelected(false);
            straightStrokeButton.setSelected(true);
            strokeStyle = STRAIGHT_STROKE;
            return true;
        }
        return false;
    }

    /**
     * Highlighter defaults are yellow, the middle highlighter width and a straight stroke. The
     * icons are swapped to the highlighter set before showPenControls resets the selection.
     */
    private void selectHighlighter() {
        Resources resources = getContext().getResources();
        mode = HIGHLIGHTER_MODE;
        strokeRes = MIDDLE_HIGHLIGHTER_STROKE;
        colorRes = YELLOW_COLOR;
        strokeStyle = STRAIGHT_STROKE;
        firstColorButton.setImageDrawable(
                resources.getDrawable(R.drawable.drawing_toolbar_yellow_color));
        secondColorButton.setImageDrawable(
                resources.getDrawable(R.drawable.drawing_toolbar_green_color));
        firstStrokeButton.setImageDrawable(
                resources.getDrawable(R.drawable.drawing_toolbar_middle_stroke));
        secondStrokeButton.setImageDrawable(
                resources.getDrawable(R.drawable.drawing_toolbar_big_stroke));
        penButton.setSelected(false);
        highlighterButton.setSelected(true);
        eraserButton.setSelected(false);
        showPenControls();
    }

    /**
     * Pen defaults are blue, the small width and a straight stroke; the icons are swapped back to
     * the pen set.
     */
    private void selectPen() {
        Resources resources = getContext().getResources();
        mode = PEN_MODE;
        strokeRes = SMALL_STROKE;
        colorRes = BLUE_COLOR;
        strokeStyle = STRAIGHT_STROKE;
        firstColorButton.setImageDrawable(
                resources.getDrawable(R.drawable.drawing_toolbar_blue_color));
        secondColorButton.setImageDrawable(
                resources.getDrawable(R.drawable.drawing_toolbar_red_color));
        firstStrokeButton.setImageDrawable(
                resources.getDrawable(R.drawable.drawing_toolbar_small_stroke));
        secondStrokeButton.setImageDrawable(
                resources.getDrawable(R.drawable.drawing_toolbar_middle_stroke));
        penButton.setSelected(true);
        highlighterButton.setSelected(false);
        eraserButton.setSelected(false);
        showPenControls();
    }

    @Override
    protected void inflateViews() {
        // Runs from the superclass constructor, so every button is looked up before any click can
        // arrive.
        getLayoutInflater().inflate(R.layout.drawing_right_menu, this, true);
        penButton = (ImageButton)findViewById(R.id.pen_button);
        highlighterButton = (ImageButton)findViewById(R.id.hightlighter_button);
        eraserButton = (ImageButton)findViewById(R.id.eraser_button);
        firstColorButton = (ImageButton)findViewById(R.id.first_color_button);
        secondColorButton = (ImageButton)findViewById(R.id.second_color_button);
        separatorView = findViewById(R.id.separator_color);
        firstStrokeButton = (ImageButton)findViewById(R.id.first_stroke_button);
        secondStrokeButton = (ImageButton)findViewById(R.id.second_stroke_button);
        freeStrokeButton = (ImageButton) findViewById(R.id.free_stroke_button);
        straightStrokeButton = (ImageButton) findViewById(R.id.straight_stroke_button);
        binButton = (ImageButton)findViewById(R.id.bin_button);
        // Sets the initial state to pen, blue, small width and straight stroke. No listener is set
        // yet, so nothing is reported here.
        selectPen();
    }

    @Override
    public void onConfirm() {
        // Dismissing the dialog happens after the page reset has been requested.
        listener.onPageReset();
        confirmDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        Resources resources = getContext().getResources();
        // The handlers short-circuit, so at most one of them acts. Whichever one matches, the full
        // current state is reported, not only the part that changed.
        if(handleToolButton(v) || handleColorButton(v) || handleStrokeButton(v) || handleStyleButton(v)) {
            if(mode == PEN_MODE) {
                // Resource ids are resolved at report time; getDimensionPixelSize rounds the width
                // to whole pixels, and the boolean is true for a free stroke.
                listener.onPageChanged(resources.getColor(colorRes),
                        resources.getDimensionPixelSize(strokeRes), strokeStyle == FREE_STROKE);
            }
            else if(mode == HIGHLIGHTER_MODE) {
                listener.onPageScrolled(resources.getColor(colorRes),
                        resources.getDimensionPixelSize(strokeRes), strokeStyle == FREE_STROKE);
            } else {
                // Eraser mode receives only the width: BIG_STROKE after selectEraser, or whichever
                // width a stroke button has set since then.
                listener.onPageSelected(resources.getDimensionPixelSize(strokeRes));
            }
        } else if(v.equals(binButton)) {
            // The dialog is created lazily and reused, as in the cropping menu.
            if(confirmDialog == null) {
                confirmDialog = new ConfirmDialog(getContext(), resources.getString(R.string.cancel_drawing), this);
            }
            confirmDialog.show();
        } else {
            // The close button and any unknown view go to the base handler.
            super.onClick(v);
        }
    }

    /**
     * Wires every drawing button to this view and reports the current selection at once through
     * onPageChanged, whatever the current mode. It must be called before clicks have any effect,
     * because the button click handlers are set only here.
     */
    public void setOnDrawingMenuViewListener(PageNavigationListener listener) {
        this.listener = listener;
        penButton.setOnClickListener(this);
        highlighterButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        firstColorButton.setOnClickListener(this);
        secondColorButton.setOnClickListener(this);
        firstStrokeButton.setOnClickListener(this);
        secondStrokeButton.setOnClickListener(this);
        freeStrokeButton.setOnClickListener(this);
        straightStrokeButton.setOnClickListener(this);
        binButton.setOnClickListener(this);
        Resources resources = getContext().getResources();
        this.listener.onPageChanged(resources.getColor(colorRes),
                        resources.getDimensionPixelSize(strokeRes), strokeStyle == FREE_STROKE);
    }
}
