/*
 * Edits the label of one annotation, identified by the index passed in, and reports save, delete
 * or open-notebook actions to an AnnotationListener before closing. Closing with empty text does
 * not save. It opens a VoidDialog instead, and confirming that dialog deletes the annotation
 * through onConfirm. Touches outside do not cancel the dialog, and such touches hide the soft
 * keyboard.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.view.EditTextWithImage;

public class AnnotationDialog extends BaseDialog implements VoidDialog.VoidListener {
  private EditTextWithImage textField;
  private ImageButton closeButton;
  private ImageButton deleteButton;
  private Button openNotebookButton;
  private AnnotationListener listener;
  private int annotationIndex;

  public AnnotationDialog(Context context, ScoreEntry entry, int annotationIndex) {
    super(context, R.layout.annotation_dialog);

    // A null label is replaced by an empty string before the entry goes to the text field, so the
    // entry passed in is changed.
    if(entry.getLabel() == null) entry.setLabel("");

    closeButton = (ImageButton)findViewById(R.id.close_button);
    closeButton.setOnClickListener(this);

    deleteButton = (ImageButton)findViewById(R.id.delete_button);
    deleteButton.setOnClickListener(this);

    openNotebookButton = (Button)findViewById(R.id.open_notebook);
    openNotebookButton.setOnClickListener(this);

    textField = (EditTextWithImage)findViewById(R.id.text);
    textField.setAnnotation(entry, true);
    textField.setOnClickListener(this);

    setCanceledOnTouchOutside(false);
    this.annotationIndex = annotationIndex;
  }

  public void setListener(AnnotationListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCancel() {
    System.err.println("Insà?");
  }

  @Override
  public void onConfirm() {
    // setListener must have been called before any button or VoidDialog confirmation, because the
    // listener is used without a null check here and in onClick.
    listener.deleteAnnotation(annotationIndex);
    dismiss();
  }

  @Override
  public void onClick(View view) {
    if(view.equals(closeButton)) {
      String text = textField.getText().toString();
      // Empty text leads to the VoidDialog and leaves this dialog open. Non-empty text is saved
      // under annotationIndex.
      if(text == null || text.length() == 0) {
        new VoidDialog(getContext(), this).show();
      } else {
        listener.saveAnnotation(textField.getText().toString(), annotationIndex);
        dismiss();
      }
      return;
    }

    if(view.equals(deleteButton)) {
      listener.deleteAnnotation(annotationIndex);
      dismiss();
      return;
    }

    if(view.equals(openNotebookButton)) {
      listener.openNotebook(textField.getText().toString(), annotationIndex);
      dismiss();
    }
  }

  // Hides the soft keyboard when the touch falls outside the dialog
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    Rect dialogBounds = new Rect();
    getWindow().getDecorView().getHitRect(dialogBounds);
    if (!dialogBounds.contains((int)event.getX(), (int)event.getY())) {
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
    }
    return super.onTouchEvent(event);
  }

  public static interface AnnotationListener {
    public void saveAnnotation(String label, int annotationIndex);
    public void deleteAnnotation(int annotationIndex);
    public void openNotebook(String label, int annotationIndex);
  }
}
