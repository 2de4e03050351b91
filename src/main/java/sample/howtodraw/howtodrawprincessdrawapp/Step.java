/*
 * Runs one drawing lesson as a step-by-step screen. It reads an item's JSON from the app assets or
 * from storage, and for each step collects frame images, which a timer plays onto the background
 * image. It also shows the step's technique overlays, a step counter and an optional description.
 * Next and previous buttons move currentStep, cancel and restart the frame timer, show an
 * interstitial just before the last step and a rate dialog after it. A drag or pinch on the
 * background applies one shared matrix to all four stacked image views, and looping music follows
 * onResume and onPause when the sound preference is on.
 */
package sample.howtodraw.howtodrawprincessdrawapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the click listener for the two step buttons and the touch listener for the
 * background image.
 */
public class Step extends Activity implements View.OnClickListener, View.OnTouchListener{

    private InterstitialAd interstitial;
    private BackgroundSound bgSound;
    /**
     * Holds drawable resource names for base items and absolute PNG paths otherwise. It is rebuilt
     * by changeStepContent and read by the timer on each tick.
     */
    private ArrayList<String> allFrameFiles;
    private JSONObject item;
	private int ident;
	private boolean is_base;
	private boolean soundStatus;
	private TextView descriptionView;
	private View descriptionContainerView;
	private TextView title;
	/**
	 * Zero-based index into the item's "steps" array.
	 */
	private int currentStep = 0;
	/**
	 * Milliseconds between animation frames, replaced in onCreate by the "speed" preference.
	 */
	private int duration = 500;
	private Timer timer;
	/**
	 * Index of the next frame the timer will show. It is reset to 0 after every button click.
	 */
	private int currentFrame = 0;
	private int stepsCount = 0;
    private ImageView bgImage;
    private ImageView techImage;
    private ImageView extraTechImage;
    private ImageView itemExtraTechImage;
	private ImageButton next_button;
	private ImageButton preview_button;
	private TextView counter;


	/**
	 * matrix is the live transform shown on all four image views, and savedMatrix is its snapshot
	 * at the start of the current gesture.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the second pointer went down, the base for the zoom ratio.
	 */
	float oldDist = 1f;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.step_info);
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

	    Intent intent = getIntent();
	    ident = intent.getIntExtra("ident", 0);
	    is_base = intent.getBooleanExtra("is_base", false);

        // Returns null if the JSON can't be read, so the item lookups in the try block below throw
        // and the rest of that setup is skipped.
        item = parseJsonListData(ident, is_base);
	
	    preview_button = (ImageButton) findViewById(R.id.preview);
	    next_button = (ImageButton) findViewById(R.id.next);

	    counter = (TextView) findViewById(R.id.steps_counter);
	    title = (TextView) findViewById(R.id.title);

	    bgImage = (ImageView) findViewById(R.id.img);
	    itemExtraTechImage = (ImageView) findViewById(R.id.item_extra_tech_img);
	    techImage = (ImageView) findViewById(R.id.tech_img);
	    extraTechImage = (ImageView) findViewById(R.id.extra_tech_img);
	    descriptionView = (TextView) findViewById(R.id.description);
	    descriptionContainerView = findViewById(R.id.descriptionContainer);

	    preview_button.setOnClickListener(this);
	    next_button.setOnClickListener(this);
	    bgImage.setOnTouchListener(this);
	    
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);    
	    
	    // The preference is stored as a string and parsed to milliseconds. The current 500 is its
	    // default.
	    this.duration = Integer.parseInt(sharedPref.getString("speed", Integer.toString(this.duration)));
	    this.soundStatus = sharedPref.getBoolean("sound", false);
	        
	    // Screen width in pixels is used for both sides, so the four stacked images are square;
	    // for example, 1080 px gives 1080x1080. They share one params object.
	    float dpWidth  = getResources().getDisplayMetrics().widthPixels;
	    
	    ViewGroup.LayoutParams params = bgImage.getLayoutParams();
	    
	    params.width = (int) dpWidth;
	    params.height = (int) dpWidth;
	    
	    bgImage.setLayoutParams(params);
	    itemExtraTechImage.setLayoutParams(params);
        techImage.setLayoutParams(params);
        extraTechImage.setLayoutParams(params);


        try {
            this.stepsCount = item.getJSONArray("steps").length();

            title.setText(item.getString("name"));

            if (is_base) {
                Resources res = getResources();
                // getIdentifier returns 0 when no drawable has that name, so the item-level
                // overlay is left unset.
                int imgid = res.getIdentifier("i_" + this.ident + "_eti", "drawable", getPackageName());

                if (imgid > 0) {
                    itemExtraTechImage.setImageResource(imgid);
                }
            } else {

                // For items kept in storage, the same overlay is an "i_<ident>_eti.png" file,
                // loaded only if present.
                File img_file = new File(Utils.getStoragePath(this), "i_" + this.ident + "_eti.png");
                if (img_file.exists()){
                    Bitmap _bImage = BitmapFactory.decodeFile(new File(Utils.getStoragePath(this), "i_" + this.ident + "_eti.png").getAbsolutePath());
                    itemExtraTechImage.setImageBitmap(_bImage);
                }
            }


            // Shows step 0 and starts its frame animation straight away.
            changeStepContent(0);
            animateStepContent();

        } catch (Exception e) {
            e.printStackTrace();
        }

		
	    // The interstitial is requested up front so it can be ready by the time the user reaches
	    // the next-to-last step.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

	    interstitial.setAdListener(new InterstitialAdListener());
	    AdRequest interstitialAdRequest = new AdRequest.Builder().build();
	    interstitial.loadAd(interstitialAdRequest);

	}

	/**
	 * Shows nothing when that preference holds 1. If the ad hasn't loaded yet, it requests a load
	 * instead, so a later call can show it.
	 */
	public void displayInterstitial(){
	    SharedPreferences pref = getSharedPreferences("AppOfTheDayUser", MODE_PRIVATE);
	    if (pref.getInt("AppOfTheDayUser", -1) != 1) {
	        if (interstitial.isLoaded()) {
	        	interstitial.show();
	        } else {
	    	    AdRequest adRequest = new AdRequest.Builder().build();
	        	interstitial.loadAd(adRequest);
	        }
	    }
	 }

	/**
	 * Picks "<id>_<language>.json" and falls back to "<id>_en.json"; for example, id 7 in a German
	 * locale tries "7_de.json" first. Base items read from the asset root, others from the storage
	 * path. It returns the "item" object, or null after logging any exception.
	 */
	public JSONObject parseJsonListData(int id, boolean is_base){
        String FILENAME = null;
        InputStream is = null;

        JSONObject data = null;

        try {

            if (is_base) {

                FILENAME = Integer.toString(id) + "_" + Locale.getDefault().getLanguage() + ".json";


                // list("") covers only the top level of the assets folder.
                if (!Arrays.asList(getAssets().list("")).contains(FILENAME)) {
                    FILENAME = Integer.toString(id) + "_en.json";
                }


                is = this.getAssets().open(FILENAME);
            } else {
                File file = new File(Utils.getStoragePath(this), Integer.toString(id) + "_" + Locale.getDefault().getLanguage() + ".json");


                // Only the localized file is checked here. If the English file is also absent, the
                // FileInputStream below throws and the method returns null.
                if(!file.exists()) {
                    file = new File(Utils.getStoragePath(this), Integer.toString(id) + "_en.json");
                }

                Log.e("FILENAME JSON 0", Integer.toString(id) + "_en.json");
                Log.e("FILENAME JSON 1", Integer.toString(id) + "_" + Locale.getDefault().getLanguage() + ".json");

                is = new FileInputStream(file);
            }

            JSONObject json = Utils.parseJSONFile(is);


            data = json.getJSONObject("item");

            data.put("is_base", true);

            Log.e("JSON", data.toString());
        } catch (Exception e) {
            Log.e("JSON PARCE ERROR", e.getMessage());
        }


        return data;
	}

    /**
     * Frame names follow "i_<ident>_<step_number>_<sort_order>"; ident 3, step 2 and sort order 1
     * give "i_3_2_1", or "i_3_2_1.png" in storage. Missing frames are skipped, so the list can be
     * shorter than "frames". A missing JSON key throws to the caller, which catches it.
     */
    private void changeStepContent(int current_step) throws Exception {
        // A fresh list replaces the previous step's frames instead of clearing them.
        this.allFrameFiles = new ArrayList<String>();

        Resources res = getResources();
        JSONObject step_data = this.item.getJSONArray("steps").getJSONObject(current_step);
        JSONArray frames = step_data.getJSONArray("frames");

        Log.e("FRAMES", frames.toString());

        if(frames != null && frames.length() > 0) {
            for(int i = 0; i < frames.length(); i++) {
                if (this.is_base) {
                    int imgid = res.getIdentifier("i_" + this.ident + "_" + step_data.get("step_number") + "_" + frames.getJSONObject(i).getString("sort_order"), "drawable", getPackageName());

                    if (imgid > 0) {
                        allFrameFiles.add("i_" + this.ident + "_" + step_data.get("step_number") + "_" + frames.getJSONObject(i).getString("sort_order"));
                    }

                } else {

                    File img_file = new File(Utils.getStoragePath(this), "i_" + this.ident + "_" + step_data.get("step_number") + "_" + frames.getJSONObject(i).getString("sort_order") + ".png");
                    if (img_file.exists()){
                        allFrameFiles.add(new File(Utils.getStoragePath(this), "i_" + this.ident + "_" + step_data.get("step_number") + "_" + frames.getJSONObject(i).getString("sort_order") + ".png").getAbsolutePath());
                    }

                }
            }
        }

        // The counter is one-based; for example, currentStep 0 of 5 steps shows "1 of 5".
        String counterString = Integer.toString(current_step + 1) + " of " + Integer.toString(this.stepsCount);

        counter.setText(counterString);

        // When a step has no "_ti" overlay, the previous step's image stays on screen because
        // nothing clears it.
        if (this.is_base) {
            int techImgId = res.getIdentifier("i_" + this.ident + "_" + step_data.get("step_number") + "_ti", "drawable", getPackageName());

            if (techImgId > 0) {
                techImage.setImageResource(techImgId);
            }
        } else {
            File img_file = new File(Utils.getStoragePath(this), "i_" + this.ident + "_" + step_data.get("step_number") + "_ti.png");
            if (img_file.exists()){
                Bitmap _bImage = BitmapFactory.decodeFile(new File(Utils.getStoragePath(this), "i_" + this.ident + "_" + step_data.get("step_number") + "_ti.png").getAbsolutePath());
                techImage.setImageBitmap(_bImage);
            }
        }
        // The per-step "_eti" overlay follows the same rule: if none is found, the earlier one
        // remains.
        if (this.is_base) {
            int techImgId = res.getIdentifier("i_" + this.ident + "_" + step_data.get("step_number") + "_eti", "drawable", getPackageName());

            if (techImgId > 0) {
                extraTechImage.setImageResource(techImgId);
            }
        } else {
            File img_file = new File(Utils.getStoragePath(this), "i_" + this.ident + "_" + step_data.get("step_number") + "_eti.png");
            if (img_file.exists()){
                Bitmap _bImage = BitmapFactory.decodeFile(new File(Utils.getStoragePath(this), "i_" + this.ident + "_" + step_data.get("step_number") + "_eti.png").getAbsolutePath());
                extraTechImage.setImageBitmap(_bImage);
            }
        }

        // Descriptions of three characters or fewer, counted before trimming, hide the box.
        // INVISIBLE keeps its layout space.
        if (step_data.getString("description").length() > 3) {
            descriptionView.setText(step_data.getString("description").trim());
            descriptionContainerView.setVisibility(View.VISIBLE);
        }
        else {
            descriptionContainerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
	public void onClick(View view) {

		// Stops the running animation so that two timers never draw frames at once after the step
		// changes.
		if(this.timer != null) {
			this.timer.cancel();
		}

		if (view == next_button)
		{
			// With 5 steps, pressing next at currentStep 3 matches stepsCount - 2, shows the
			// interstitial and moves to the last step. Pressing next on step 4 wraps to 0 and
			// offers the rate dialog.
			if (stepsCount > currentStep + 1) {
				if(currentStep == stepsCount - 2) {
				    displayInterstitial();
				}

				currentStep++;
			} else {
				currentStep = 0;
			    RateDialog rateDialog = new RateDialog(this);
			    rateDialog.showIfChecked();

			}

			try {
			    changeStepContent(currentStep);
            } catch (Exception e) {
                e.printStackTrace();
            }

		}

		if (view == preview_button)
		{
			// Pressing previous on the first step closes the activity.
			if (currentStep > 0) {
				currentStep--;
				try {
                    changeStepContent(currentStep);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			} else {
				finish();
			}
		}

		// Both buttons fall through to here, so the new step always animates from its first frame.
		currentFrame = 0;
		animateStepContent();

	}
	
	/**
	 * Fires immediately and then every duration ms, and posts each tick to the UI thread because
	 * it changes views. Three frames at 500 ms appear at 0, 500 and 1000 ms, and the tick at 1500
	 * ms cancels the timer, leaving the last frame shown. With no frames, no timer starts and the
	 * background keeps its old image.
	 */
	public void animateStepContent() {
		
		if(this.allFrameFiles.size() > 0) {
		    timer = new Timer();

		    timer.scheduleAtFixedRate(new TimerTask() {
		        public void run() {
		        	runOnUiThread(new Runnable() {
						public void run() {

							try {
                                // currentFrame and allFrameFiles are read from the fields at each
                                // tick, not captured when the timer was scheduled.
                                if (currentFrame < allFrameFiles.size()) {

			                  	   if (is_base) {
			 		                  Resources res = getResources();
			 		                  int imgId = res.getIdentifier(allFrameFiles.get(currentFrame), "drawable", getPackageName());

			 		                  if (imgId > 0) {
			 		                       bgImage.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), imgId));
			 		                  }
			 	                   } else {

			 	                	   // The existence check is repeated because the path was
			 	                	   // recorded earlier and is decoded only now.
			 	                	   File img = new File(allFrameFiles.get(currentFrame));
			 	                	   if (img.exists()) {
			 	                		   Bitmap bImage = BitmapFactory.decodeFile(allFrameFiles.get(currentFrame));
			 	                		   bgImage.setImageBitmap(bImage);
			 	                	   }
			 	                   }
                                    currentFrame = currentFrame + 1;
			                   } else {
			                       if (timer != null) {
			                           timer.cancel();
			                           timer = null;
			                       }
			                   }
                            } catch (Exception e) {
                               e.printStackTrace();
                            }

						}
	            	});            	
		      }
		    }, 0, duration);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume starts a new music task. onPause stops and releases it when sound is on.
		if(this.soundStatus) {
		   bgSound = new BackgroundSound();
		   bgSound.execute();
		}
	}
	  
	@Override
	public void onPause() {
	    super.onPause();

	    if(this.soundStatus){
	    	bgSound.stopMusic();
	    }
	}
 
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	  

    /**
     * Creates the player on the UI thread in onPreExecute and starts looping playback in
     * doInBackground. stopMusic releases the player, so each resume needs a new task.
     */
    public class BackgroundSound extends AsyncTask<Void, Void, Void> {
    	MediaPlayer mMediaPlayer;
        @Override
        protected void onPreExecute() {
        	mMediaPlayer  = MediaPlayer.create(Step.this, R.raw.music);
        }
 
        @Override
        protected Void doInBackground(Void... params) {
        	mMediaPlayer.setLooping(true);
        	mMediaPlayer.setVolume(100,100);
        	mMediaPlayer.start();

            return null;
        }
 
        protected void stopMusic() {
        	mMediaPlayer.stop();
        	mMediaPlayer.release();
        }
    }

	/**
	 * Sets all four views to MATRIX scaling so the shared matrix takes effect. A single finger
	 * drags, and a second finger more than 5 px away switches to zoom around the midpoint.
	 * Returning true keeps the move events coming.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        view.setScaleType(ImageView.ScaleType.MATRIX);
        techImage.setScaleType(ImageView.ScaleType.MATRIX);
        extraTechImage.setScaleType(ImageView.ScaleType.MATRIX);
        itemExtraTechImage.setScaleType(ImageView.ScaleType.MATRIX);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
            mode = DRAG;
            // Starting from the view's current image matrix lets each gesture build on the last
            // one.
            matrix.set(view.getImageMatrix());
            savedMatrix.set(matrix);
            start.set(event.getX(), event.getY());
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            // The 5 px floor keeps the ratio newDist / oldDist from dividing by a near-zero
            // spacing.
            if (oldDist > 5f) {
                mode = ZOOM;
                midPoint(mid, event);
                savedMatrix.set(matrix);
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            mode = NONE;
            break;

        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {
                // Resetting to the saved matrix on each move applies the total offset from start
                // once, instead of adding up per-event deltas.
                matrix.set(savedMatrix);
                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
            }
            else if (mode == ZOOM) {
                float newDist = spacing(event);

                if (newDist > 5f) {
                    // For example, fingers moving from 100 px to 150 px apart give a scale of 1.5
                    // about mid.
                    float scale = newDist / oldDist;
                    matrix.set(savedMatrix);
                    matrix.postScale(scale, scale, mid.x, mid.y);
                }
            }
            break;
        }

        // The same matrix goes to every layer so the overlays stay aligned with the frames.
        view.setImageMatrix(matrix);
        extraTechImage.setImageMatrix(matrix);
        itemExtraTechImage.setImageMatrix(matrix);
        techImage.setImageMatrix(matrix);
        return true;
	}

    /**
     * Straight-line distance between pointers 0 and 1, so it needs two pointers down; for example,
     * (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
   	    float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        
	    return (float) Math.sqrt(x * x + y * y);
	}
   
	/**
	 * Writes the average of the first two pointers into the given point.
	 */
	private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        
        point.set(x / 2, y / 2);
    }

	class InterstitialAdListener extends AdListener{
	    @Override
	    public void onAdLoaded() {
	    }

		/**
		 * Requests a new ad once one closes, so the next displayInterstitial call can show it.
		 */
		@Override
	    public void onAdClosed() {
		    AdRequest interstitialRequest = new AdRequest.Builder().build();
		    interstitial.loadAd(interstitialRequest);
	    }
	}
}
