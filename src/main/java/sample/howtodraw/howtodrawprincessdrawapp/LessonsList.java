/*
 * Builds and shows the lesson catalogue as one flat list in which a category header row precedes
 * the lessons of each category. parceJsonListData merges a downloadable-lesson list, read from the
 * storage folder when present and from assets otherwise, with a bundled list from assets. It marks
 * each lesson as bundled, downloaded or not, and fills the shared items list and categories map.
 * ItemsListAdapter renders those rows in two view types. A row click opens LessonStep for an
 * available lesson, sometimes after an interstitial ad, or hands a missing lesson to DownloadItem;
 * the trash button runs RemoveItemAsync, which deletes the lesson's files, clears its is_loaded
 * flag and refreshes the adapter.
 */
package sample.howtodraw.howtodrawprincessdrawapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonsList extends ListActivity {
    /**
     * Prefix handed to DownloadItem together with the ident of a lesson that is not yet on the
     * device.
     */
    public static final String URI_DETAILS = "http://apps.example/apps-data/how-to-make-origami--merged-False/downloads/zip/";
    /**
     * Public so that RemoveItemAsync can call notifyDataSetChanged after a removal.
     */
    public ItemsListAdapter adapter;
    private InterstitialAd interstitial;
    /**
     * Flat row list shown by the adapter. It holds header objects with an ident and is_category
     * set to true, and lesson objects that also carry is_base and is_loaded.
     */
    private ArrayList<JSONObject> items;
    /**
     * Maps a category ident to its JSON object; it is used only to look up header names.
     */
    private HashMap<Integer, JSONObject> categories;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.list);
        // Must run before the adapter is built, since items is created there and every adapter
        // method reads it.
        parceJsonListData();
        adapter = new ItemsListAdapter(this);
        setListAdapter(adapter);
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(this.getString(R.string.interstitial_ad));

        AdRequest interstitialAdRequest = new AdRequest.Builder().build();

        // Loaded up front so an ad may already be ready the first time a lesson is opened.
        interstitial.loadAd(interstitialAdRequest);
    }

    /**
     * Scans rows in order, headers included, and returns the first whose ident equals the
     * argument. No match, or a JSON error, also yields 0, the same value as a match on the first
     * row.
     */
    public int getPositionByIdent(int ident){
        try {
            for (int i = 0; i < items.size(); i++){
                if (items.get(i).getInt("ident") == ident){
                    return i;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Changes only the in-memory flag, and an unknown ident therefore updates row 0. The row shows
     * the change the next time the adapter binds it.
     */
    public void setLoadedStatus(int ident, boolean status){
        try {
            items.get(getPositionByIdent(ident)).put("is_loaded", status);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
            final JSONObject object = items.get(position);
            // Header rows carry no is_loaded key, so this throws for them and the catch below ends
            // the click without any action.
            boolean is_loaded = object.getBoolean("is_loaded");
            final int ident = object.getInt("ident");

            if (!object.getBoolean("is_category")) {
                if (is_loaded) {
                    final Intent intent = new Intent(v.getContext(), LessonStep.class);
                    intent.putExtra("ident", items.get(position).getInt("ident"));
                    intent.putExtra("is_base", object.getBoolean("is_base"));
                    // Show the interstitial about one time in three before opening the lesson
                    Random rand = new Random();
                    // nextInt(3) yields 0, 1 or 2 with equal odds, and only the value 2 leads to
                    // the ad.
                    if (rand.nextInt(3) == 2) {
                        if (interstitial.isLoaded()) {
                            // The lesson opens only once the ad is closed. A fresh ad is requested
                            // at that point because a shown interstitial can't be shown again.
                            interstitial.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    AdRequest interstitialAdRequest = new AdRequest.Builder().build();
                                    interstitial.loadAd(interstitialAdRequest);
                                    startActivity(intent);
                                }
                            });
                            interstitial.show();
                        } else {
                            // Without a ready ad, the lesson opens at once rather than waiting.
                            startActivity(intent);
                        }
                    } else {
                        startActivity(intent);
                    }

                } else {
                    // Sets the download icon on the first view with the button id found in the
                    // ListView, then passes the ident and URI_DETAILS to DownloadItem.
                    final ImageView btn = (ImageView) l.findViewById(R.id.button);
                    btn.setBackgroundResource(R.mipmap.down);
                    new DownloadItem(this, ident, URI_DETAILS).download();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills items and categories from JSON files. Each file is chosen for the device language with
     * an _en fallback, so list_de.json is used over list_en.json when it exists. Any exception
     * stops parsing at that point and is only logged, leaving items and categories as far as they
     * were filled.
     */
    public void parceJsonListData() {
        // LinkedHashMap keeps categories in first-seen order, which becomes the order of the
        // sections on screen.
        LinkedHashMap<Integer, ArrayList<JSONObject>> data = new LinkedHashMap<Integer, ArrayList<JSONObject>>();
        items = new ArrayList<JSONObject>();
        categories = new HashMap<Integer, JSONObject>();
        JSONObject jsonObject;
        JSONObject jsonObjectBase;
        JSONArray categoriesArray;
        JSONObject categoryObject;
        JSONArray jsonArray ;
        JSONObject itemData;
        String baseFileName = "list_base_en.json";
        String assetsDownloadsFileName = "list_en.json";
        String downloadsFileName = "list_en.json";
        String categoriesAssetsFile = "categories_en.json";
        // Becomes false when a downloaded list file exists in storage; that file then takes
        // precedence over the copy in assets.
        Boolean isAssets = true;

        try {
            if (Arrays.asList(getAssets().list("")).contains("list_base_"+Locale.getDefault().getLanguage()+".json")) {
                baseFileName = "list_base_"+Locale.getDefault().getLanguage()+".json";
            }
            if (Arrays.asList(getAssets().list("")).contains("list_"+Locale.getDefault().getLanguage()+".json")) {
                assetsDownloadsFileName = "list_"+Locale.getDefault().getLanguage()+".json";
            }
            File file = new File(Utils.getStoragePath(this), "list_"+Locale.getDefault().getLanguage()+".json");

            if (file.exists()) {
                downloadsFileName = "list_"+Locale.getDefault().getLanguage()+".json";
            }
            // Re-resolved with the chosen name, so file points at the localized list when present
            // and at list_en.json otherwise.
            file = new File(Utils.getStoragePath(this), downloadsFileName);
            if (file.exists()) {
                isAssets = false;
            }
            if (Arrays.asList(getAssets().list("")).contains("categories_"+Locale.getDefault().getLanguage()+".json")) {
                categoriesAssetsFile = "categories_"+Locale.getDefault().getLanguage()+".json";
            }

            InputStream is;
            if (isAssets) {
                is = getAssets().open(assetsDownloadsFileName);
            } else {
                is = new FileInputStream(file);
            }
            jsonObject = Utils.parseJSONFile(is);
            // The downloadable list may lack the items key, and the bundled lessons are still read
            // below in that case.
            if (jsonObject.has("items")) {
                jsonArray = jsonObject.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++){
                    itemData = jsonArray.getJSONObject(i);
                    itemData.put("is_base", false);
                    File jsonItemFile = new File(Utils.getStoragePath(this), itemData.getString("ident")+"_"+Locale.getDefault().getLanguage()+".json");
                    // A lesson counts as downloaded when its own JSON file exists in storage,
                    // either localized or in English.
                    if (!jsonItemFile.exists()) {
                        jsonItemFile = new File(Utils.getStoragePath(this), itemData.getString("ident")+"_en.json");
                    }
                    if (!data.containsKey(itemData.getInt("category_ident"))) {
                        data.put(itemData.getInt("category_ident"), new ArrayList<JSONObject>());
                    }
                    // Downloaded lessons are inserted at the front and the rest are appended, so
                    // within a category the loaded ones come first, in reverse list order. For
                    // example, A loaded, B not loaded and C loaded gives C, A, B.
                    if (jsonItemFile.exists()) {
                        itemData.put("is_loaded", true);
                        data.get(itemData.getInt("category_ident")).add(0, itemData);
                    } else {
                        itemData.put("is_loaded", false);
                        data.get(itemData.getInt("category_ident")).add(itemData);
                    }
                }
            }
            jsonObjectBase = Utils.parseJSONFile(getAssets().open(baseFileName));
            jsonArray = jsonObjectBase.getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++){
                itemData = jsonArray.getJSONObject(i);
                itemData.put("is_base", true);
                itemData.put("is_loaded", true);
                itemData.put("is_category", false);
                if (!data.containsKey(itemData.getInt("category_ident"))) {
                    data.put(itemData.getInt("category_ident"), new ArrayList<JSONObject>());
                }
                // Bundled lessons go to index 0 after all downloaded ones are placed, so they head
                // their category, in reverse order of the bundled list.
                data.get(itemData.getInt("category_ident")).add(0, itemData);
            }
            for (Integer key : data.keySet()) {
                ArrayList<JSONObject> objects = data.get(key);
                for (int i = 0; i < objects.size(); i++){
                    JSONObject object = objects.get(i);
                    // A header row with the category key as its ident precedes the first lesson.
                    // Every list in data has at least one entry, since a list is created only just
                    // before an add.
                    if (i == 0) {
                        JSONObject categoryObject1 = new JSONObject();
                        categoryObject1.put("ident", key);
                        categoryObject1.put("is_category", true);
                        items.add(categoryObject1);
                    }
                    // Also sets is_category on downloaded lessons, which the first loop does not
                    // do.
                    object.put("is_category", false);
                    items.add(object);
                }
            }
            // Header names come from this assets file, whose categories array is keyed by ident.
            categoriesArray = Utils.parseJSONFile(getAssets().open(categoriesAssetsFile)).getJSONArray("categories");
            if (categoriesArray.length() > 0) {
                for (int i = 0; i < categoriesArray.length(); i++){
                    categoryObject = categoriesArray.getJSONObject(i);
                    categories.put(categoryObject.getInt("ident"), categoryObject);
                }
            }
        } catch (Exception e) {
            Log.e("JSON ERROR",  "PARCE JSON ERROR");
        }
    }

    /**
     * Deletes every storage file belonging to the lesson at position and returns how many deletes
     * succeeded; a count of zero still returns normally. Throws when the row has no ident or when
     * the storage path is not a directory.
     */
    public int removeItem(Context context, int position) throws Exception{
        int deletedFilesCounter = 0;
        int ident = items.get(position).getInt("ident");
        File[] paths = listFilesMatching(Utils.getStoragePath(context), Integer.toString(ident));
        // File.listFiles returns null on an I/O error; this loop then throws and the exception
        // reaches the caller.
        for (File path : paths) {
            if (path.delete()){
                deletedFilesCounter++;
            }
        }
        Log.e("DELETED FILES", Integer.toString(deletedFilesCounter));
        return deletedFilesCounter;
    }

    /**
     * Accepts names that start with <ident>_ or i_<ident>_, ignoring case. For ident 7 this
     * matches 7_en.json and i_7_icon.png but not 17_en.json, because the prefix must start the
     * name.
     */
    public static File[] listFilesMatching(File root, final String identString) throws Exception {
        if(!root.isDirectory()) {
            throw new IllegalArgumentException(root+" is not directory.");
        }
        return root.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                String prefix = identString.toLowerCase() + "_";
                return name.toLowerCase().startsWith(prefix) || name.toLowerCase().startsWith("i_" + prefix);
            }
        });
    }

    /**
     * Returns a new 128 by 128 ARGB bitmap whatever the input size. It draws a white rounded
     * shape, then a second one in the stroke color inset by one pixel, then the source scaled into
     * the inset 126 by 126 area. With alpha true, the stroke color changes and the source is drawn
     * partly transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, boolean alpha) {
        Bitmap output = Bitmap.createBitmap(128, 128,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        int color = 0xffffffff;
        int strokeColor = alpha ? 0xffffb300 : 0xffff8f00;
        // For drawBitmap only the paint's alpha matters here. 0xaa is 170 of 255, which is how
        // getView dims icons of lessons not yet downloaded.
        int bitmapColor = alpha ? 0xaaffffff : 0xffffffff;
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        final Rect rect = new Rect(0, 0, 128, 128);

        Log.e("RECT SIZE", rect.toString());
        final Rect rect1 = new Rect(1, 1, 127, 127);
        final RectF rectF = new RectF(rect);
        final RectF rectF1 = new RectF(rect1);

        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, 200, 200, paint);
        paint.setColor(strokeColor);
        canvas.drawRoundRect(rectF1, 200, 200, paint);
        paint.setColor(bitmapColor);

        // bitmapRect covers the whole source, so the source is stretched to fit rect1 whatever its
        // aspect ratio.
        canvas.drawBitmap(bitmap, bitmapRect, rect1, paint);
        return output;
    }



    /**
     * Removes one downloaded lesson off the UI thread. It shows a progress dialog first, deletes
     * in the background, then shows an error dialog or refreshes the list.
     */
    class RemoveItemAsync extends AsyncTask<Void, Void, Boolean> {

        Context context;
        int position;
        ProgressDialog dialog;

        RemoveItemAsync(Context _context, int _position) {
            this.context = _context;
            this.position = _position;
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate, and shown on the UI thread before doInBackground starts.
            dialog = ProgressDialog.show(context, "Removing item",
                    "Please wait...", true);
        }
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Any failure, including a null file listing, leaves the result false.
            boolean result = false;
            try {
                // position is the row index captured when the trash button was bound.
                removeItem(context, position);
                // Marking the row as not loaded makes the next getView draw it with the download
                // icon.
                items.get(position).put("is_loaded", false);
                result = true;
            } catch (Exception e){
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (!result){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setMessage("Error");
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                // Rebinds the visible rows so the removed lesson shows its not-downloaded state.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds items to two row layouts. getViewTypeCount and getItemViewType let ListView reuse a
     * view only for a row of the same type, which is why getView can reuse convertView without
     * checking its layout.
     */
    public class ItemsListAdapter extends BaseAdapter {

        private Context context;
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;

        ItemsListAdapter(Context c) {
            context = c;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position itself, not the row object; row data is read from items directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // A row without is_category, or any JSON error, falls back to TYPE_ITEM.
                if(items.get(position).getBoolean("is_category")){
                    return TYPE_SEPARATOR;
                } else {
                    return TYPE_ITEM;
                }
            }catch (JSONException e){
                e.printStackTrace();
                return TYPE_ITEM;
            }
        }
        /**
         * Lesson rows have three states. Bundled rows get a resource icon and the accept mark.
         * Downloaded rows get an icon file from storage and a trash button. Lessons not yet
         * downloaded get a dimmed resource icon and the download mark.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            LinearLayout rowLayout = null;
            try {
                final JSONObject object = items.get(position);
                LayoutInflater vi =
                        (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final int rowType = getItemViewType(position);
                if (convertView == null) {
                    if (rowType == TYPE_SEPARATOR) {
                        rowLayout = (LinearLayout) vi.inflate(R.layout.list_item_header, parent, false);
                    } else {
                        rowLayout = (LinearLayout) vi.inflate(R.layout.list_item, parent, false);
                    }
                }else {
                    rowLayout = (LinearLayout) convertView;
                }

                if (rowType == TYPE_SEPARATOR) {
                    TextView firstLine = (TextView) rowLayout.findViewById(R.id.firstLine);
                    // Looks up the header name by the category ident stored in the header row.
                    JSONObject categoryItem = categories.get(object.getInt("ident"));
                    firstLine.setText(categoryItem.getString("name"));
                } else {
                    boolean is_loaded = object.getBoolean("is_loaded");
                    boolean is_base = object.getBoolean("is_base");

                    TextView firstLine = (TextView) rowLayout.findViewById(R.id.firstLine);
                    TextView secondLine = (TextView) rowLayout.findViewById(R.id.secondLine);
                    ImageView icon = (ImageView) rowLayout.findViewById(R.id.icon);
                    ImageView button = (ImageView) rowLayout.findViewById(R.id.button);

                    if (is_base) {
                        // The resource name is built from the ident, so ident 7 gives i_7_icon; a
                        // value of 0 means no such drawable exists and no icon is set.
                        int resId = getResources().getIdentifier("i_"+Integer.toString(object.getInt("ident"))+"_icon", "drawable", context.getPackageName());
                        if (resId > 0) {
                            Bitmap bm = getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), resId), false);
                            icon.setImageBitmap(bm);
                        }
                        button.setBackgroundResource(R.mipmap.accept);
                        button.setContentDescription(getString(R.string.lesson_bundled));
                        // Not clickable, so taps reach the row; this also disables a listener left
                        // on a recycled view from a downloaded row.
                        button.setClickable(false);
                        firstLine.setText(object.getString("name"));
                        secondLine.setText(object.getString("description"));
                    } else {
                        if (is_loaded) {
                            Bitmap bm = getRoundedCornerBitmap(BitmapFactory.decodeFile(new File(Utils.getStoragePath(context), "i_" + Integer.toString(object.getInt("ident")) + "_icon.png").getAbsolutePath()), false);
                            icon.setImageBitmap(bm);
                            button.setBackgroundResource(R.mipmap.trash);
                            button.setContentDescription(getString(R.string.lesson_remove));
                            button.setClickable(true);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Uses the position captured at this bind, so the task removes
                                    // the row the button was drawn for.
                                    new RemoveItemAsync(context, position).execute();
                                }
                            });
                            firstLine.setText(object.getString("name"));
                            secondLine.setText(object.getString("description"));
                        } else {
                            int resId = getResources().getIdentifier("i_"+Integer.toString(object.getInt("ident"))+"_icon", "drawable", context.getPackageName());
                            if (resId > 0) {
                                Bitmap bm = getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), resId), true);
                                icon.setImageBitmap(bm);
                            }
                            button.setBackgroundResource(R.mipmap.down);
                            button.setContentDescription(getString(R.string.lesson_download));
                            // Taps on this state fall through to the row, where onListItemClick
                            // starts the download.
                            button.setClickable(false);
                            firstLine.setText(object.getString("name"));
                            secondLine.setText(object.getString("description"));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rowLayout;
        }

    }
}
