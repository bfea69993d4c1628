package dorvedex.java_conf.gr.jp.flashcard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * The card screen's menu button. Each item has an icon and a text; an item with a tag has no icon
 * and is a check box for the display preference of that name.
 * 0 edit card, 1 autoplay settings, 2 auto-speech on/off, 3 swap the question and answer
 * languages, 4 details on/off ("displaydetail"), 5 navigation buttons on/off ("displaybutton").
 */
public class MenuClickListener implements View.OnClickListener {
    private final CardActivity activity;
    private final LayoutInflater inflater;
    private final int[] images;
    private final String[] texts;
    private final String[] tags;

    public MenuClickListener(Activity activity, LayoutInflater inflater, int[] images, String[] texts, String[] tags) {
        this.activity = (CardActivity) activity;
        this.inflater = inflater;
        this.images = images;
        this.texts = texts;
        this.tags = tags;
    }

    @Override
    public void onClick(View view) {
        final SharedPreferences prefs = activity.prefs;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 0, texts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (tags[position].isEmpty()) {
                    TextView item = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    item.setText(texts[position]);
                    item.setCompoundDrawablesWithIntrinsicBounds(images[position], 0, 0, 0);
                    item.setCompoundDrawablePadding(item.getPaddingLeft());
                    return item;
                }
                CheckedTextView item = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
                item.setText(texts[position]);
                item.setChecked(prefs.getBoolean(tags[position], false));
                return item;
            }
        };
        new AlertDialog.Builder(activity).setAdapter(adapter, (dialog, which) -> {
            switch (which) {
                case 0:
                    activity.editButton.performClick();
                    break;
                case 1:
                    activity.playButton.performLongClick();
                    break;
                case 2:
                    activity.actionButton.performLongClick();
                    break;
                case 3:
                    // the card screen reads the direction when it is created
                    String from = prefs.getString("translatefrom", "english");
                    prefs.edit().putString("translatefrom", prefs.getString("translateinto", "japanese"))
                            .putString("translateinto", from).apply();
                    activity.recreate();
                    break;
                default:
                    prefs.edit().putBoolean(tags[which], !prefs.getBoolean(tags[which], false)).apply();
                    activity.applyDisplayVisibility();
                    break;
            }
        }).show();
    }
}
