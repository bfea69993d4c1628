/*
 * Builds and shows the Save All dialog: a title, an "Add tag" row whose text starts as the
 * activity's bulkTags, and Save and Cancel buttons. The dialog is stored in the activity's
 * cardDialog, where the other listeners find it. TagButtonClickListener opens the tag picker for
 * the tag text. TagDialogShowListener puts the save handler on the positive button once the dialog
 * is shown, and TagDialogDismissListener runs when the dialog closes.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

// Listener for the "Save All" button: asks for a tag for all rows, then saves them
class SaveAllClickListener implements View.OnClickListener {
    /**
     * The helper listeners reach the activity, the builder and the container through this object;
     * container holds the card rows, which a successful save removes and replaces.
     */
    final InputActivity activity;
    final AlertDialog.Builder builder;
    final LinearLayout container;

    SaveAllClickListener(InputActivity activity, AlertDialog.Builder builder, LinearLayout container) {
        this.activity = activity;
        this.builder = builder;
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        // A second dialog is not opened while one is already showing.
        if ((activity.cardDialog == null) || (!activity.cardDialog.isShowing())) {
            // Saving marks the "tuto26" tutorial as done and hides its hint text and balloon.
            SharedPreferences.Editor editor = activity.pref.edit();
            editor.putBoolean("tuto26", false);
            editor.apply();
            activity.tuto26Text.setVisibility(View.GONE);
            activity.tuto26Balloon.setVisibility(View.GONE);
            activity.applyReplacements();
            TextView tv = new TextView(activity);
            tv.setText(activity.getString(R.string.saveall)); // Save All
            tv.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
            tv.setTextSize(20); // 20sp
            float density = activity.density;
            // Paddings are given in dp and converted to pixels; for example, at density 2.0, 16 dp
            // becomes 32 px, and the int cast drops any fraction.
            tv.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (14 * density));
            LinearLayout editParent = new LinearLayout(activity);
            LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            TextView addTagLabel = new TextView(activity);
            addTagLabel.setText(R.string.addtagbulk); // Add tag
            addTagLabel.setPadding(0, 0, (int) (8 * density), 0);
            final TextView tagtext = new TextView(activity);
            ImageView tagbutton = new ImageButton(activity);
            tagbutton.setImageResource(R.drawable.ic_menu_tag);
            // The listener sits on the whole row and on the button, which would otherwise take the
            // tap, so tapping the label, the text or the button opens the tag picker.
            editParent.setOnClickListener(new TagButtonClickListener(this, tagtext));
            tagbutton.setOnClickListener(new TagButtonClickListener(this, tagtext));
            tagtext.setGravity(Gravity.CENTER_VERTICAL);
            tagtext.setLayoutParams(paramsLinear);
            editParent.addView(addTagLabel);
            editParent.addView(tagbutton);
            editParent.addView(tagtext);
            editParent.setVerticalGravity(Gravity.CENTER);
            LinearLayout parent = new LinearLayout(activity);
            editParent.setPadding((int) (16 * density), 0, (int) (16 * density), (int) (9 * density));
            parent.setOrientation(LinearLayout.VERTICAL);
            parent.addView(tv);
            parent.addView(editParent);
            builder.setView(parent);
            // Long tag lists stay on one line and scroll as a marquee, and a repeat limit of -1
            // makes it repeat without end.
            tagtext.setSingleLine();
            tagtext.setFocusable(true);
            tagtext.setHorizontallyScrolling(true);
            tagtext.setFocusableInTouchMode(true);
            tagtext.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tagtext.setMarqueeRepeatLimit(-1);
            tagtext.setText(activity.bulkTags);
            // No handler is given here; TagDialogShowListener sets the real one after show, so the
            // dialog closes only when TagDialogSaveListener dismisses it.
            builder.setPositiveButton(activity.getString(R.string.save), null); // Save
            builder.setNegativeButton(activity.getString(R.string.cancel), new TagDialogCancelListener(this)); // Cancel
            // The shared builder gets a new view and new buttons on each click, so create() makes
            // a fresh dialog each time.
            activity.cardDialog = builder.create();
            activity.cardDialog.setOnShowListener(new TagDialogShowListener(this, tagtext));
            activity.cardDialog.setOnDismissListener(new TagDialogDismissListener(this));
            activity.cardDialog.show();
        }
    }
}
