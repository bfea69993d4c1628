package dorvedex.java_conf.gr.jp.flashcard;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/*
 This class handle the functions when Html link have been touched
 */
public class LinkTouchMovement extends LinkMovementMethod {

    Boolean pendingClick=false;
    OnLinkClickListener listener = null;



    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannableString, MotionEvent motionEvent) {
        int action = motionEvent.getAction();

        //if action is one of the events that occurred in the contact position of an object
        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            //Acquire X-axis information about touch position
            int x = (int) motionEvent.getX();
            //Acquire Y-axis information about touch position
            int y = (int) motionEvent.getY();
            // Converts the touch point into layout coordinates, removing padding and adding
            // scroll.
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();
            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();

            //Identifying the spaning point of text by the touch activity
            int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            //getting the array of html tags related links
            ClickableSpan[] link = spannableString.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // A click fires only if no non-link event occurred since the last down on a
                    // link.
                    if(!pendingClick){
                        Selection.removeSelection(spannableString);
                        ClickableSpan lin = link[0];
                        // URL links go to the listener when one is set; other spans use their own
                        // onClick.
                        if(lin instanceof URLSpan && listener!=null){
                            Uri uri = Uri.parse(((URLSpan)lin).getURL());
                            listener.onLinkClick(textView,uri);
                        }else{
                            link[0].onClick(textView);
                        }

                    }
                } else {
                    // Down on a link clears the pending flag and highlights the link until
                    // release.
                    pendingClick=false;
                    Selection.setSelection(spannableString, spannableString.getSpanStart(link[0]),
                            spannableString.getSpanEnd(link[0]));
                    textView.invalidate();
                }

                return true;
            }else{
                Selection.removeSelection(spannableString);
            }
        }
        // Any other event, such as a move, cancels the pending click.
        pendingClick=true;
        Selection.removeSelection(spannableString);
        return false;
    }
    public void setOnLinkClickListener(OnLinkClickListener listener){
        this.listener = listener;
    }

    public interface OnLinkClickListener {
        void onLinkClick(TextView view, Uri uri);
    }
}
