/*
 * Shows a dialog with a checkable tree of folders and tags read from tagtable, and writes the
 * chosen tags back to a TextView as names joined by "|". Rows are kept in parallel lists indexed
 * by row position. Position 0 is the root "all tags" row with id -1, folders follow in pinorder
 * and name order, then come the "no tags" row with id -2 and the tags. ids and parentIds map each
 * position to its database ids. show must run first to set the context, resources and database
 * helper, and reloadTree rebuilds every list and view. A checkbox that is both checked and
 * activated marks a partly selected folder.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.TextUtilsCompat;

import java.util.ArrayList;
import java.util.Locale;

public class TagSelector {
	FlashcardDatabaseHelper dbHelper;
	LinearLayout listLayout;
	ArrayAdapter<String>  folderAdapter;
	/**
	 * Per folder row, these hold the outer vertical layout and the container that child rows are
	 * added to. They are indexed by position and filled only up to the last folder.
	 */
	ArrayList<LinearLayout> folderRows,folderChildren;
	ArrayList<CheckBox> checkBoxes;
	ArrayList<ImageView> arrowViews;
	ArrayList<ImageButton> iconViews;
	/**
	 * Per-row pinorder from tagtable. A value below 0 marks a pinned item, and the built-in rows
	 * hold 0.
	 */
	ArrayList<Integer> pinOrders;
	ArrayList<TextView> nameViews,countViews;
	/**
	 * Per-row horizontal layout holding the checkbox, icon, name and count. Click listeners find a
	 * row's position with indexOf on this list.
	 */
	ArrayList<LinearLayout> rowContainers;
	Context context;
	Resources resources;
	/**
	 * TextView that receives the result when OK is pressed; its text also seeds the selection.
	 */
	TextView target;
	/**
	 * Selected tag names wrapped in "|", such as "|a|b|", so that "|name|" tests only match whole
	 * names.
	 */
	String currentTags;
	/**
	 * List owned by the caller; save and delete append {old, new} pairs of "|name|" strings to it.
	 */
	ArrayList<String[]> changes;
	int themeStyleRes,accentColorRes,accentAlphaRes,checkBoxDrawableRes;
	/**
	 * Position of the folder row shown as open and highlighted. The root is position 0 and is
	 * never highlighted.
	 */
	int expandedPosition=0;
	/**
	 * Position of the "no tags" row, where tag rows start; the OK handler scans from here.
	 */
	int tagStartIndex=-1;
	final String folderType="folder";
	final String tagType="tag";
	/**
	 * Child indent in pixels on the start and end sides, set from the density in show.
	 */
	int indentStart=64,indentEnd=0;
	/**
	 * Raw lists of Integer. ids and parentIds give each row's _id and its parent's _id, and
	 * selectedIds collects the tag row positions to re-check after a rebuild.
	 */
	ArrayList ids=new ArrayList<Integer>(),parentIds=new ArrayList<Integer>(),selectedIds=new ArrayList<Integer>();
	/**
	 * Set by OK; the dismiss handler restores the target text only while this is still false.
	 */
	Boolean confirmed=false;
	/**
	 * Display density; the 3 is used only until show reads the real value.
	 */
	float density=3;
	/**
	 * Static, so one open selector dialog is shared by all instances. While it is showing, show
	 * only refreshes the theme values.
	 */
	static AlertDialog dialog;

	/**
	 * Maps the clicked checkbox to its row position and then to its _id; the root checkbox gives
	 * -1.
	 */
	private View.OnClickListener checkBoxClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id= (int) ids.get(checkBoxes.indexOf(v));
			onItemChecked(id, v);
		}
	};
	/**
	 * Plays short press feedback on v. On Lollipop and later, a RippleDrawable background is put
	 * in the pressed state and cleared 200 ms later. Other backgrounds are left alone.
	 */
	private void flashRipple(final View v) {
		Drawable background=v.getBackground();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (background instanceof RippleDrawable) {
				final RippleDrawable ripple = (RippleDrawable) background;
				ripple.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
				new Handler().postDelayed(new Runnable()  {
					@Override
					public void run() {
						ripple.setState(new int[]{});
					}
				}, 200);
			}
		}
	}
	/**
	 * Handles clicks on real folder rows; the root row has its own listener. Clicking the open
	 * folder closes it and makes its parent the open one; a top-level folder's parent -1 maps to
	 * row 0. Any other click closes the chain from the old open folder up to the root, then opens
	 * the chain from the clicked folder up.
	 */
	private View.OnClickListener folderClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position=rowContainers.indexOf(v);
			int id= (int) parentIds.get(position);
			if(expandedPosition==position){
				folderRows.get(expandedPosition).setBackground(null);
				arrowViews.get(position).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow, null));
				folderChildren.get(position).setVisibility(View.GONE);
				expandedPosition=ids.indexOf(id);
				if(expandedPosition!=0) folderRows.get(expandedPosition).setBackgroundResource(R.drawable.radius_bgdark);
			}else{
				folderRows.get(expandedPosition).setBackground(null);
				folderRows.get(position).setBackgroundResource(R.drawable.radius_bgdark);
				int p;
				p=expandedPosition;
				// Each walk climbs through parentIds and ends at 0, because a top-level folder's
				// parent -1 is the root row. For example, if folder B at row 3 inside A at row 1
				// is open and top-level C at row 2 is clicked, rows 3 and 1 close and then row 2
				// opens.
				while(p!=0){
					folderChildren.get(p).setVisibility(View.GONE);
					arrowViews.get(p).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow, null));
					p=ids.indexOf(parentIds.get(p));
				}
				p=position;
				while(p!=0){
					folderChildren.get(p).setVisibility(View.VISIBLE);
					arrowViews.get(p).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_open, null));
					p=ids.indexOf(parentIds.get(p));
				}
				expandedPosition=position;
				arrowViews.get(position).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_open, null));
				folderChildren.get(position).setVisibility(View.VISIBLE);
			}
			flashRipple(iconViews.get(position));
		}
	};
	/**
	 * A tap on a tag row selects that tag alone. Unchecking the root and running its click clears
	 * every row below it, then this tag is checked and its click updates the parents. Tapping the
	 * checkbox itself toggles just that tag.
	 */
	private View.OnClickListener tagClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int position=rowContainers.indexOf(v);
			flashRipple(iconViews.get(position));
			checkBoxes.get(0).setChecked(false);
			checkBoxes.get(0).callOnClick();
			checkBoxes.get(position).setChecked(true);
			checkBoxes.get(position).callOnClick();
		}
	};
	/**
	 * Applies a "|old|" to "|new|" replacement to the tag list saved in each of the five theme
	 * slots, 0 to 4; for a delete, new is just "|". Each list is wrapped in "|" so the first and
	 * last names also match, then unwrapped. For example, "a|x|b" with "|x|" replaced by "|" gives
	 * "|a|b|" and then "a|b". For the slot of the active theme, the SQL filter is rebuilt too.
	 */
	final void replaceTag(String oldName, String newName){
		String newTags;
		String tags;
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences tagPreferences;
		for(int themeIndex=0; themeIndex<=4; themeIndex++){
			tagPreferences=context.getSharedPreferences("theme"+String.valueOf(themeIndex),Context.MODE_PRIVATE);
			newTags=("|"+tagPreferences.getString("tag",context.getString(R.string.alltags))+"|").replace(oldName, newName);
			// If only "|" is left, the last tag was removed, so the slot falls back to all tags,
			// and the active slot to an unrestricted condition.
			if(!newTags.equals("|")) {
				newTags=newTags.substring(1, newTags.length() - 1);
				if (preferences.getInt("theme", 0) == themeIndex) {
					// Escapes the names for LIKE ... ESCAPE '$'. "$" goes first so the escape
					// characters added after it are not doubled, and quotes are doubled for the
					// literal. Each "|" between names then becomes an OR, so "a|b" ends as tag
					// LIKE '%|a|%' ESCAPE '$' OR tag LIKE '%|b|%' ESCAPE '$'.
					tags = newTags
							.replace("$","$$")
							.replace("'","''")
							.replace("%","$%")
							.replace("_","$_")
							.replace("|","|%' ESCAPE '$' OR tag LIKE '%|");
					tags="tag LIKE '%|" + tags + "|%' ESCAPE '$'";
					// The no-tags name matches cards whose tag column is just "|".
					tags=tags.replace("tag LIKE '%|" + resources.getString(R.string.notags) + "|%' ESCAPE '$'","tag = '|'");
					preferences.edit().putString("tagconditionssql", tags).apply();
				}
			}else{
				newTags=context.getString(R.string.alltags);
				if (preferences.getInt("theme", 0) == themeIndex) preferences.edit().putString("tagconditionssql", "tag != ''").apply();
			}
			tagPreferences.edit().putString("tag", newTags).apply();
		}
	}
	/**
	 * Shows the showcase4 text. The close button does nothing more, while the other button sets
	 * tuto4, which SaveClickListener checks before calling this.
	 */
	final void showTutorial(){
		AlertDialog.Builder alert=new AlertDialog.Builder(context);
		LinearLayout linearLayout=new LinearLayout(context);
		linearLayout.setPadding(0,0,0,0);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView textView=new TextView(context);
		textView.setText(context.getString(R.string.showcase4));
		textView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
		textView.setTextSize(15);
		textView.setPadding((int)(16*density), (int)(16*density), (int)(16*density), 0);
		linearLayout.addView(textView);
		alert.setPositiveButton(resources.getString(R.string.close), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
			}
		});
		alert.setNegativeButton(resources.getString(R.string.donotshow), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
				preferences.edit().putBoolean("tuto4", true).apply();
			}
		});
		alert.setView(linearLayout);
		alert.show();
	}
	/**
	 * Opens the create or edit dialog for a folder or tag. id is -1 for new items, and originalName
	 * holds the current name, or "" when new. Saving is wired up in EditDialogShowListener so that
	 * the dialog can stay open when validation fails.
	 */
	public void showEditDialog(final String type, final Boolean isNew, final int id,final String originalName) {
		int resId;
		String message;
		final AlertDialog.Builder alert=new AlertDialog.Builder(context);
		TextView titleView=new TextView(context);
		LinearLayout editDialogLinearLayout=new LinearLayout(context);
		editDialogLinearLayout.setOrientation(LinearLayout.VERTICAL);
		editDialogLinearLayout.setPadding((int)(density*8),0,(int)(density*8),(int)(density*8));
		titleView.setGravity(android.view.Gravity.CENTER);
		titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		titleView.setTextSize(15);
		titleView.setPadding((int)(density*2),(int)(density*2),(int)(density*2),(int)(density*2));
		editDialogLinearLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final AppCompatEditText nameInput;
		TextView subTitleView=new TextView(context);
		subTitleView.setTextColor(ContextCompat.getColor(context, R.color.color666));
		editDialogLinearLayout.addView(subTitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		//名前
		LinearLayout nameRowLayout=new LinearLayout(context);
		nameRowLayout.setGravity(android.view.Gravity.CENTER);
		ImageView iconView=new ImageView(context);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.weight=1;
		// The theme wrapper gives the field the accent style chosen in show.
		nameInput=new AppCompatEditText(new ContextThemeWrapper(context,themeStyleRes));
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		nameRowLayout.addView(iconView);
		nameRowLayout.addView(nameInput, layoutParams);
		// shared by the name row and the parent folder row
		ViewGroup.MarginLayoutParams marginLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		marginLayoutParams.setMargins(0,0,0,(int)(density*8));
		editDialogLinearLayout.addView(nameRowLayout, marginLayoutParams);
		//種類
		String typeLabel="";
		if(type.equals(folderType)){
			typeLabel=resources.getString(R.string.folder);
			iconView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_folder, null));
			iconView.setColorFilter(ContextCompat.getColor(context,accentColorRes));
		}
		if(type.equals(tagType)){
			typeLabel=resources.getString(R.string.tag);
			iconView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_tag, null));
		}
		//親フォルダ
		final Spinner spinner;
		TextView parentFolderViewTextView =new TextView(context);
		parentFolderViewTextView.setTextColor(ContextCompat.getColor(context, R.color.color666));
		parentFolderViewTextView.setText(resources.getString(R.string.parent)+resources.getString(R.string.folder));
		parentFolderViewTextView.setPadding(0,(int)(4 * density),0,(int)(4 * density));
		LinearLayout parentRowLayout=new LinearLayout(context);
		ImageView parentFolderIconView=new ImageView(context);
		parentFolderIconView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_folder, null));
		parentFolderIconView.setColorFilter(ContextCompat.getColor(context, accentColorRes));
		spinner=new Spinner(context);
		spinner.setPadding(0,(int)(4 * density),0,(int)(4 * density));
		spinner.setAdapter(folderAdapter);
		if(!isNew){
			// Finds the parent folder's name by following the chain: the row of id, its parentId,
			// that parent's row, then its name view. The adapter holds folder names in row order
			// with the root name first, so a top-level item (parent -1, row 0) selects entry 0.
			int parentPosition=folderAdapter.getPosition(nameViews.get(ids.indexOf(parentIds.get(ids.indexOf(id)))).getText().toString());
			if(parentPosition==-1) spinner.setSelection(0);
			else spinner.setSelection(parentPosition);
		}else{
			// Adapter entries follow folder row positions, so a new item starts under the
			// currently open folder.
			spinner.setSelection(expandedPosition);
		}
		editDialogLinearLayout.addView(parentFolderViewTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		parentRowLayout.addView(parentFolderIconView);
		layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.weight=1;
		parentRowLayout.addView(spinner, layoutParams);
		editDialogLinearLayout.addView(parentRowLayout, marginLayoutParams);

		//固定
		CheckBox pin=new CheckBox(new ContextThemeWrapper(context,themeStyleRes));
		pin.setButtonDrawable(checkBoxDrawableRes);
		pin.setText(R.string.pinned);
		// Pinned means a negative pinorder. For a new item the id is -1, which is the root row
		// with pinorder 0, so the item starts unpinned.
		final Boolean originalPin=pinOrders.get(ids.indexOf(id))<0;
		if(originalPin) pin.setChecked(true);
		editDialogLinearLayout.addView(pin);

		alert.setPositiveButton(resources.getString(R.string.save), null);
		alert.setNegativeButton(resources.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				((android.view.inputmethod.InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameInput.getWindowToken(), android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		if(isNew){
			resId=R.color.colorPrimaryDark;
			message=resources.getString(R.string.newtagfolder);
		}else {
			resId=accentColorRes;
			message=resources.getString(R.string.edittagfolder);
			nameInput.setText(originalName);
			// Only existing items get a delete button, and its listener opens the confirmation.
			alert.setNeutralButton(resources.getString(R.string.delete), new DeleteButtonListener(this, nameInput, titleView, type, originalName,id,isNew)
			);
		}
		titleView.setTextColor(ContextCompat.getColor(context, resId));
		titleView.setText(message+ typeLabel);
		subTitleView.setText(typeLabel +resources.getString(R.string.editname));
		alert.setView(editDialogLinearLayout);
		final AlertDialog editDialog=alert.create();
		// For a new item, the keyboard is forced up when the name field gains focus, which onShow
		// requests.
		if(isNew) nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					editDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					((android.view.inputmethod.InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
				}
			}
		});
		editDialog.setOnShowListener(new EditDialogShowListener(this, editDialog, nameInput, originalName, type, spinner, isNew, id, originalPin, pin));
		editDialog.show();
	}
	/**
	 * Rebuilds every row list, the folder adapter and the views from tagtable. Rows are added in
	 * position order: the root at 0, each folder, the no-tags row, then each tag. Folders are
	 * nested only after all of them exist, since a child may be read before its parent. Tags are
	 * attached as they are added, so the folder rows must exist first. The open folder is kept
	 * through expandedPosition, and the tag selection is restored from currentTags.
	 */
	public void reloadTree(){
		SQLiteDatabase db;
		// selectedIds is refilled by addTagRow from currentTags.
		selectedIds.clear();
		listLayout.removeAllViews();
		folderRows= new ArrayList<LinearLayout>();
		folderChildren= new ArrayList<LinearLayout>();
		arrowViews= new ArrayList<ImageView>();
		rowContainers=new ArrayList<LinearLayout>();
		checkBoxes=new ArrayList<CheckBox>();
		iconViews=new ArrayList<ImageButton>();
		pinOrders=new ArrayList<Integer>();
		nameViews=new ArrayList<TextView>();
		countViews=new ArrayList<TextView>();
		ids=new ArrayList<Integer>();
		parentIds=new ArrayList<Integer>();

		folderAdapter=new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Root row with id -1 and parent -3. The -3 matches no row, so updateParentCheck stops at
		// the root.
		addFolderRow(0,-1,-3,resources.getString(R.string.alltags),0);
		db = dbHelper.getWritableDatabase ();
		StringBuilder selQuery = new StringBuilder ();
		selQuery.append (" SELECT").append (" _id, parent_id, name, pinorder");
		selQuery.append (" FROM tagtable");
		selQuery.append (" WHERE");
		selQuery.append (" type = 'folder'");
		// pinorder ascending puts pinned rows, which have negative values, first; ties are ordered
		// by name.
		selQuery.append (" ORDER BY pinorder ASC,").append ("name ASC");
		selQuery.append (";");
		Cursor c = null;
		int position=0;
		try {
			c = db.rawQuery (selQuery.toString (), null);
			while (c.moveToNext ()) {
				position++;
				addFolderRow(position,c.getInt(0),c.getInt(1),c.getString(2),c.getInt(3));
			}
		}
		catch (SQLiteException e) {
		}
		finally {
			if (c != null) {
				c.close ();
			}
			// The no-tags row comes right after the last folder.
			tagStartIndex=position+1;
			for(int p=1;p<=position;p++){
				// Each folder row goes into the children container of its parent's row; for a
				// top-level folder that is row 0.
				folderChildren.get(ids.indexOf(parentIds.get(p))).addView(folderRows.get(p));
			}
		}
		position=position+1;
		// Built-in tag row with id -2 under the root.
		addTagRow(position,-2,-1,resources.getString(R.string.notags),0);
		db = dbHelper.getWritableDatabase ();
		StringBuilder tagQuery = new StringBuilder ();
		tagQuery.append (" SELECT").append (" _id, parent_id, name, pinorder");
		tagQuery.append (" FROM tagtable");
		tagQuery.append (" WHERE");
		tagQuery.append (" type = 'tag'");
		tagQuery.append (" ORDER BY pinorder ASC,").append ("name ASC");
		tagQuery.append (";");
		try {
			c = db.rawQuery (tagQuery.toString (), null);
			while (c.moveToNext ()) {
				position++;
				addTagRow(position,c.getInt(0),c.getInt(1),c.getString(2),c.getInt(3));
			}
		}
		catch (SQLiteException e) {
		}
		finally {
			if (c != null) {
				c.close ();
			}
		}
		// If the selection was all tags, checking the root cascades to every row. Otherwise, each
		// tag row named in currentTags is checked and its click recomputes its parents.
		if(currentTags.equals("|"+resources.getString(R.string.alltags)+"|")){
			checkBoxes.get(0).setChecked(true);
			checkBoxes.get(0).callOnClick();
		}else {
			for (Object rowPosition : selectedIds) {
				checkBoxes.get((Integer) rowPosition).setChecked(true);
				checkBoxes.get((Integer) rowPosition).callOnClick();
			}
		}
		// Only the root row is added to the list; every other row sits inside it.
		listLayout.addView(folderRows.get(0));

	}
	/**
	 * Sets every row whose parent is parentId to isChecked, clears its partial mark and recurses
	 * with that row's id, so the whole subtree follows. childIndex tracks the row position while
	 * iterating parentIds.
	 */
	public void setChildrenChecked(int parentId, Boolean isChecked){
		int childIndex=0;
		for (Integer item: (ArrayList<Integer>) parentIds) {
			if(item==parentId){
				checkBoxes.get(childIndex).setChecked(isChecked);
				checkBoxes.get(childIndex).setActivated(false);
				setChildrenChecked((int)ids.get(childIndex), isChecked);
			}
			childIndex++;
		}
	}
	/**
	 * Entry point. Density, indent and theme values are refreshed on each call, and if the shared
	 * dialog is already showing nothing else happens. Otherwise the method stores the context,
	 * resources, target and changes list, and seeds currentTags from the target text. It then
	 * creates the database helper, builds the tree and shows the dialog.
	 */
	public void show(final Context c, Resources r, TextView t, ArrayList<String[]> changes) {
		density=r.getDisplayMetrics().density;
		indentStart=(int)(density*16);
		// In a right-to-left layout the child indent moves to the end side.
		if(TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL){
			indentStart=0;
			indentEnd=(int)(16*density);
		}
		Resources.Theme theme=c.getTheme();
		TypedValue accentColorTypedValue=new TypedValue();
		TypedValue accentAlphaTypedValue=new TypedValue();
		theme.resolveAttribute(R.attr.customColorAccent, accentColorTypedValue, true);
		accentColorRes=accentColorTypedValue.resourceId;
		theme.resolveAttribute(R.attr.customColorAccentAlpha, accentAlphaTypedValue, true);
		accentAlphaRes=accentAlphaTypedValue.resourceId;

		TypedValue checkBoxDrawableTypedValue=new TypedValue();
		theme.resolveAttribute(R.attr.customCheckBoxDrawable, checkBoxDrawableTypedValue, true);
		checkBoxDrawableRes=checkBoxDrawableTypedValue.resourceId;
		// Maps the theme's accent color resource to the matching style for checkboxes and text
		// fields; any other color falls back to the orange style.
		switch(accentColorRes){
			case R.color.colorAccentBlue:
				themeStyleRes=R.style.AppTheme_Blue;
				break;
			case R.color.colorAccentGreen:
				themeStyleRes=R.style.AppTheme_Green;
				break;
			case R.color.colorAccentPink:
				themeStyleRes=R.style.AppTheme_Pink;
				break;
			case R.color.colorAccentPurple:
				themeStyleRes=R.style.AppTheme_Purple;
				break;
			default:
				themeStyleRes=R.style.AppTheme_Orange;
				break;
		}
		Boolean dialogShowing=dialog!=null && dialog.isShowing();
		if(!dialogShowing) {
			context=c;
			resources=r;
			target=t;
			this.changes=changes;
			// A target text of "a|b" gives "|a|b|", and an empty text gives "||".
			currentTags = "|" + target.getText().toString() + "|";
			confirmed=false;
			// FlashcardDatabaseHelper オブジェクトを作成
			dbHelper = new FlashcardDatabaseHelper (context);
			listLayout = new LinearLayout(context);
			listLayout.setOrientation(LinearLayout.VERTICAL);
			reloadTree();
			final AlertDialog.Builder alert=new AlertDialog.Builder(context);
			TextView titleView=new TextView(context);
			int dip2px=(int)(density*2);
			titleView.setGravity(android.view.Gravity.CENTER);
			titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			titleView.setTextSize(15);
			titleView.setTextColor(ContextCompat.getColor(c, R.color.colorPrimaryDark));
			titleView.setPadding(dip2px,dip2px,dip2px,dip2px);
			titleView.setText(R.string.tagselectortitle);

			FrameLayout addFolderLayout=new FrameLayout(context);
			FrameLayout addTagLayout=new FrameLayout(context);
			ImageButton addFolderView = new ImageButton(context);
			addFolderView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_iconplus, null));
			addFolderView.setColorFilter(ContextCompat.getColor(c, R.color.colorPrimary));
			ImageButton addTagView = new ImageButton(context);
			addTagView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_iconplus, null));
			addTagView.setColorFilter(ContextCompat.getColor(c, accentColorRes));
			ImageView folderIconView=new ImageView(context);
			folderIconView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_folder, null));
			folderIconView.setColorFilter(ContextCompat.getColor(c, accentColorRes));
			ImageView tagIconView=new ImageView(context);
			tagIconView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_tag, null));
			addFolderLayout.addView(folderIconView);
			addFolderLayout.addView(addFolderView);
			addTagLayout.addView(tagIconView);
			addTagLayout.addView(addTagView);
			// New items open the edit dialog with id -1 and an empty stored name.
			addFolderView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showEditDialog(folderType, true, -1,"");
				}
			});
			addTagView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showEditDialog(tagType, true, -1,"");
				}
			});

			LinearLayout buttonBarLinearLayout=new LinearLayout(context);
			buttonBarLinearLayout.setPadding((int)(8*density),0,(int)(8*density),0);
			buttonBarLinearLayout.setGravity(Gravity.END);
			buttonBarLinearLayout.addView(addFolderLayout);
			buttonBarLinearLayout.addView(addTagLayout);

			ScrollView scrollView=new ScrollView(context);
			scrollView.setPadding((int)(8*density),(int)(4*density),(int)(8*density),(int)(4*density));
			scrollView.addView(listLayout);
			LinearLayout dialogLinearLayout=new LinearLayout(context);
			dialogLinearLayout.setOrientation(LinearLayout.VERTICAL);
			dialogLinearLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialogLinearLayout.addView(buttonBarLinearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialogLinearLayout.addView(scrollView);
			alert.setView(dialogLinearLayout);
			alert.setPositiveButton(this.resources.getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					confirmed=true;
					// The result depends on the root checkbox. Fully checked writes the all-tags
					// name. Partly checked (activated) joins the checked names from the no-tags
					// row onward: tags a and b give "|a|b" and then "a|b". Unchecked writes an
					// empty string.
					if(checkBoxes.get(0).isChecked()){
						if(!checkBoxes.get(0).isActivated()){
							target.setText(resources.getString(R.string.alltags));
						}else if(tagStartIndex!=-1) {
							StringBuilder names = new StringBuilder();
							for (tagStartIndex = tagStartIndex; tagStartIndex < ids.size(); tagStartIndex++) {
								if (checkBoxes.get(tagStartIndex).isChecked()) {
									names.append("|").append(nameViews.get(tagStartIndex).getText().toString());
								}
							}
							String newTags = names.toString();
							if (newTags.length() > 0) newTags = newTags.substring(1);
							target.setText(newTags);
						}
					}else{
						target.setText("");
					}
				}
			});
			alert.setNegativeButton(this.resources.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			});
			dialog = alert.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// When the dialog closes without OK after tags were renamed or deleted, the
					// target is reset from currentTags, which those edits updated. "|a|y|" gives
					// "a|y", and "|" gives an empty text.
					if(TagSelector.this.changes.size()!=0 && !confirmed) {
						if (TagSelector.this.currentTags.equals("|"))
							target.setText("");
						else
							target.setText(currentTags.substring(1, currentTags.length() - 1));
					}
				}
			});
			dialog.show();
		}
	}
	/**
	 * Appends one folder row at position, which must equal the current list size because each list
	 * is read back with get(position) right after add. The root (id -1) gets a click that checks
	 * its box, an open arrow, the accent alpha icon color and no long-press. A real folder toggles
	 * open on click, opens the edit dialog on long-press, and starts closed unless it is the
	 * expanded row. Either way, a name goes into the spinner adapter at the row's index.
	 */
	public void addFolderRow(int position, int id, int parentId, String name, int pinOrder){
		folderRows.add(new LinearLayout(context));
		folderRows.get(position).setOrientation(LinearLayout.VERTICAL);
		folderChildren.add(new LinearLayout(context));
		folderChildren.get(position).setOrientation(LinearLayout.VERTICAL);
		folderChildren.get(position).setPadding(indentStart,0,indentEnd,0);
		rowContainers.add(new LinearLayout(context));
		checkBoxes.add(new CheckBox(new ContextThemeWrapper(context,themeStyleRes)));
		checkBoxes.get(position).setButtonDrawable(checkBoxDrawableRes);
		arrowViews.add(new ImageView(context));
		iconViews.add(new ImageButton(context));
		iconViews.get(position).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_folder, null));
		iconViews.get(position).setColorFilter(ContextCompat.getColor(context,accentColorRes));
		pinOrders.add(pinOrder);
		FrameLayout iconContainer=new FrameLayout(context);
		iconContainer.addView(iconViews.get(position));
		// A negative pinorder adds a pin badge over the icon.
		if(pinOrder<0){
			ImageView pinView=new ImageView(context);
			pinView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_pin, null));
			iconContainer.addView(pinView);
		}
		nameViews.add(new TextView(context));
		nameViews.get(position).setText(name);
		countViews.add(new TextView(context));
		rowContainers.get(position).addView(checkBoxes.get(position));
		rowContainers.get(position).addView(arrowViews.get(position));
		rowContainers.get(position).addView(iconContainer);
		rowContainers.get(position).addView(nameViews.get(position));
		rowContainers.get(position).addView(countViews.get(position));
		folderRows.get(position).addView(rowContainers.get(position));
		folderRows.get(position).addView(folderChildren.get(position));
		parentIds.add(parentId);
		ids.add(id);
		checkBoxes.get(position).setOnClickListener(checkBoxClickListener);
		if(id!=-1) {
			rowContainers.get(position).setOnClickListener(folderClickListener);
			rowContainers.get(position).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					flashRipple(iconViews.get(position));
					showEditDialog(folderType, false, id, name);
					return true;
				}
			});
			if(expandedPosition==position){
				arrowViews.get(position).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_open, null));
				folderRows.get(expandedPosition).setBackgroundResource(R.drawable.radius_bgdark);
			}else{
				arrowViews.get(position).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow, null));
				folderChildren.get(position).setVisibility(View.GONE);
			}
			folderAdapter.add(name);
		}else{
			rowContainers.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkBoxes.get(position).setChecked(true);
					checkBoxes.get(position).callOnClick();
				}
			});
			arrowViews.get(position).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_open, null));
			folderAdapter.add(resources.getString(R.string.alltags));
			iconViews.get(position).setColorFilter(ContextCompat.getColor(context,accentAlphaRes));
			folderChildren.get(position).setPadding(indentStart,0,indentEnd,0);
		}
	}
	/**
	 * Appends a tag row. It fills the lists shared with folders but not the folder-only ones, and
	 * attaches the row to its parent folder's children container, found with
	 * ids.indexOf(parentId). The card count is loaded in the background. The no-tags row (id -2)
	 * gets its own icon color and no edit long-press. A row whose name appears in currentTags is
	 * queued in selectedIds for re-checking.
	 */
	public void addTagRow(int position, int id, int parentId, String name, int pinOrder){
		rowContainers.add(new LinearLayout(context));
		checkBoxes.add(new CheckBox(new ContextThemeWrapper(context,themeStyleRes)));
		checkBoxes.get(position).setButtonDrawable(checkBoxDrawableRes);
		iconViews.add(new ImageButton(context));
		iconViews.get(position).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_tag, null));
		pinOrders.add(pinOrder);
		FrameLayout iconContainer=new FrameLayout(context);
		iconContainer.addView(iconViews.get(position));
		if(pinOrder<0){
			ImageView pinView=new ImageView(context);
			pinView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_pin, null));
			pinView.setColorFilter(ContextCompat.getColor(context,accentColorRes));
			iconContainer.addView(pinView);
		}
		nameViews.add(new TextView(context));
		nameViews.get(position).setText(name);
		countViews.add(new TextView(context));
		// Counts the cards whose tag column contains "|name|", using the same LIKE escaping as the
		// saved filter. For the no-tags row it counts the cards whose tag is just "|".
		class CardsCountTask extends AsyncTask<Void, Void, Void>{
			int cardsCount = 0;

			@Override
			protected Void doInBackground(Void... params) {
				String tagConditions=name;
				if(!name.equals(resources.getString(R.string.notags))) {
					tagConditions = tagConditions
							.replace("$","$$")
							.replace("'","''")
							.replace("%","$%")
							.replace("_","$_");
					tagConditions=" LIKE '%|" + tagConditions + "|%' ESCAPE '$'";
				}else{
					tagConditions=" = '|'";
				}
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				Cursor c = null;
				try{
					c = db.rawQuery("SELECT COUNT(*) FROM cardstable WHERE tag " + tagConditions + ";", null);
					if (c.moveToFirst()) {
						cardsCount = c.getInt(0);
					}
				}catch(SQLiteException e){
				}
				finally{
					if(c != null){
						c.close();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// The size check skips the update when the lists have since been rebuilt with
				// fewer rows.
				if(TagSelector.this.countViews!=null && TagSelector.this.countViews.size()>position) TagSelector.this.countViews.get(position).setText(" ("+cardsCount+")");
			}
		}
		CardsCountTask task= new CardsCountTask();
		task.execute();
		rowContainers.get(position).addView(checkBoxes.get(position));
		rowContainers.get(position).addView(iconContainer);
		rowContainers.get(position).addView(nameViews.get(position));
		rowContainers.get(position).addView(countViews.get(position));
		folderChildren.get(ids.indexOf(parentId)).addView(rowContainers.get(position));
		ids.add(id);
		parentIds.add(parentId);
		checkBoxes.get(position).setOnClickListener(checkBoxClickListener);
		if(id==-2){
			iconViews.get(position).setColorFilter(ContextCompat.getColor(context,R.color.colorC8));
		}else{
			rowContainers.get(position).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					flashRipple(iconViews.get(position));
					showEditDialog(tagType,false,id,name);
					return true;
				}
			});
		}
		rowContainers.get(position).setOnClickListener(tagClickListener);
		if(currentTags.contains("|"+name+"|")) selectedIds.add(position);
	}

	/**
	 * A direct click makes the box fully on or off, so its partial mark is cleared. The state then
	 * goes down to the subtree, and the parents are recomputed upward.
	 */
	public void onItemChecked(int id, View v){
		v.setActivated(false);
		Boolean isChecked= ((CheckBox) v).isChecked();
		setChildrenChecked(id, isChecked);
		updateParentCheck(id,isChecked);
	}
	/**
	 * Recomputes the parent of id from all of its children, then repeats for that parent, up to
	 * the root, whose parent -3 has no row. A partly checked child, or some but not all children
	 * checked, makes the parent partial; all checked makes it full; none checked clears it. For
	 * example, two of three children checked gives checked and activated.
	 */
	public void updateParentCheck(int id,Boolean isChecked){
		int parentId= (int) parentIds.get(ids.indexOf(id));
		int pPosition=ids.indexOf((int) parentIds.get(ids.indexOf(id)));
		if(pPosition!=-1){
			int siblingIndex=0;
			boolean childPartlyChecked=false;
			int siblingCount=0;
			int siblingsCheckedCount=0;
			for (Integer item: (ArrayList<Integer>) parentIds) {
				if(item==parentId){
					if(checkBoxes.get(siblingIndex).isChecked()){
						if(checkBoxes.get(siblingIndex).isActivated()) childPartlyChecked=true;
						siblingsCheckedCount++;
					}
					siblingCount++;
				}
				siblingIndex++;
			}
			if(childPartlyChecked){
				checkBoxes.get(pPosition).setChecked(true);
				checkBoxes.get(pPosition).setActivated(true);
			}else if(siblingCount==siblingsCheckedCount){
				checkBoxes.get(pPosition).setChecked(true);
				checkBoxes.get(pPosition).setActivated(false);
			}else if(siblingsCheckedCount==0){
				checkBoxes.get(pPosition).setChecked(false);
				checkBoxes.get(pPosition).setActivated(false);
			}else{
				checkBoxes.get(pPosition).setChecked(true);
				checkBoxes.get(pPosition).setActivated(true);
			}
			updateParentCheck(parentId,isChecked);
		}
	}
}
