package dorvedex.java_conf.gr.jp.flashcard;

import android.view.View;
import android.widget.TextView;

//  Listener for "Add tag" button dialog for save all
class TagButtonClickListener implements View.OnClickListener {
    final SaveAllClickListener saveAll;
    final TextView tagView;

    TagButtonClickListener(SaveAllClickListener saveAll, TextView tagView) {
        this.saveAll = saveAll;
        this.tagView = tagView;
    }

    @Override
    public void onClick(View v) {

        // The tag dialog writes the chosen tags straight into tagView.
        saveAll.activity.tagSelector.show(saveAll.activity, saveAll.activity.resources, tagView, saveAll.activity.tagChanges);
                // Move focus to the tag view
        tagView.setFocusableInTouchMode(true);
        tagView.requestFocus();
        tagView.setFocusableInTouchMode(false);
    }
}
