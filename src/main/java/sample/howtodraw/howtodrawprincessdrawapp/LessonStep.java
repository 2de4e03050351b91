/*
 * Shows the intro screen of one lesson. It reads a lesson ident and a bundled-or-downloaded flag
 * from the launching intent, loads that lesson's JSON description, and fills a square picture and
 * a name-plus-description text. Bundled lessons come from assets and drawable resources, and
 * downloaded ones come from files under Utils.getStoragePath. The parsed JSONObject is kept in
 * item and tagged with is_base, so the begin button can pass the same ident and flag on to Step.
 */
package sample.howtodraw.howtodrawprincessdrawapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class LessonStep extends Activity implements View.OnClickListener {


    private boolean is_base;
    private int ident;
    private JSONObject item;
    private ImageButton begin;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView below, or the platform throws;
        // the fullscreen flags hide the status bar on this screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.leson_info);
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        Intent intent = getIntent();
        // Missing extras fall back to ident 0 and a downloaded, not bundled, lesson.
        this.ident = intent.getIntExtra("ident", 0);
        this.is_base = intent.getBooleanExtra("is_base", false);
        Log.e("ISBASE", "" + this.is_base);

        // May be null when the JSON can't be read; later item calls then throw into their catch
        // blocks, leaving the picture, the text and the button action empty.
        item = parseJsonListData(ident, is_base);



        ImageView imgView = (ImageView) findViewById(R.id.img);
        TextView descriptionView = (TextView) findViewById(R.id.description);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Width in pixels, used for both sides so the picture area is a square as wide as the
        // screen.
        float dpWidth = displayMetrics.widthPixels;

        ViewGroup.LayoutParams params = imgView.getLayoutParams();
        params.width = (int)dpWidth;
        params.height = (int)dpWidth;
        imgView.setLayoutParams(params);

        try{
            int imgId;
            Bitmap bm;
            if (is_base) {
                // The drawable name is built from the ident, so ident 7 gives i_7_image;
                // getIdentifier returns 0 when no such resource exists, and the view then stays
                // empty.
                imgId = getResources().getIdentifier("i_" + Integer.toString(item.getInt("ident")) + "_image", "drawable", getPackageName());
                if (imgId > 0) {
                    Drawable image = ContextCompat.getDrawable(getBaseContext(), imgId);
                    imgView.setImageDrawable(image);
                }
            } else {
                // decodeFile returns null for a missing or unreadable file, which leaves the view
                // without an image.
                bm = BitmapFactory.decodeFile(new File(Utils.getStoragePath(this), "i_"+ Integer.toString(item.getInt("ident"))+"_image.png").getAbsolutePath());
                imgView.setImageBitmap(bm);
                Log.e("IMAGE FILENAME", new File(Utils.getStoragePath(this), "i_"+ Integer.toString(item.getInt("ident"))+"_image.png").getAbsolutePath());
            }
            descriptionView.setText(item.getString("name") + "\n" + item.getString("description"));
        }catch (Exception e){
            e.printStackTrace();
        }

        begin = (ImageButton)findViewById(R.id.begin);
        begin.setOnClickListener(this);
    }

    /**
     * Opens <ident>_<language>.json, for example 7_de.json under a German locale, from assets for
     * bundled lessons or from the storage folder otherwise. It falls back to the _en file when the
     * localized one is absent. Returns the item object with is_base added, or null on any failure.
     */
    public JSONObject parseJsonListData(int ident, boolean is_base) {
        JSONObject data = null;
        try {

            InputStream is;
            if (is_base) {
                String itemFileName = Integer.toString(ident)+"_"+Locale.getDefault().getLanguage()+".json";
                if (!Arrays.asList(getAssets().list("")).contains(itemFileName)) {
                    itemFileName =  Integer.toString(ident)+"_en.json";
                }
                is = getAssets().open(itemFileName);
            } else {
                File file = new File(Utils.getStoragePath(this), Integer.toString(ident)+"_"+Locale.getDefault().getLanguage()+".json");
                // The English fallback is not checked for existence; if it is absent too, the
                // FileInputStream constructor throws and the method returns null.
                if (!file.exists()) {
                    file = new File(Utils.getStoragePath(this), Integer.toString(ident)+"_en.json");
                }
                Log.e("FILENAME JSON 0", Integer.toString(ident) + "_en.json");
                Log.e("FILENAME JSON 1", Integer.toString(ident) + "_"+Locale.getDefault().getLanguage()+".json" );
                is = new FileInputStream(file);
            }
            data = Utils.parseJSONFile(is).getJSONObject("item");
            // Stored on the object so onClick can forward the flag without rereading the intent.
            data.put("is_base", is_base);
            Log.e("JSON", data.toString());
        } catch (Exception e) {
            Log.e("JSON PARCE ERROR",  e.getMessage());
        }
        return data;
    }


    @Override
    public void onClick(View v) {
        if (v == begin) {
            try {
                Intent intent = new Intent(v.getContext(), Step.class);
                // Both extras are read back from item, so a null item makes this throw and the tap
                // then does nothing.
                intent.putExtra("ident", item.getInt("ident"));
                intent.putExtra("is_base", item.getBoolean("is_base"));
                startActivity(intent);
            }catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
