/*
 * An activity that shows one catalog's pages in a swipeable pager, with a thumbnail gallery and a
 * top and bottom menu bar that slide in and out. onCreate decides whether the screen is "small" or
 * "big" and clears the bitmap cache. It then inflates the matching menu layout, loads the catalog
 * named by the "catalogCode" intent extra, binds views and listeners, and starts
 * DownloadCatalogFile with the catalog's skin URL. endOnCreate then builds the pager and gallery
 * adapters, wires page changes to image and video handling, and removes the progress dialog. It
 * needs browsedCatalog and fsutils, which onCreate sets. currentPage, kept current by the page
 * listener, is the page the menu dialogs receive.
 */
package com.meldalia.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalia.android.AsyncTasK.DownloadCatalogFile;
import com.meldalia.android.arrayadapters.ImageAdapter;
import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.utils.BitmapsCache;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.SharedPreferenceUtils;
import com.meldalia.android.utils.XMLUtils;
import com.meldalia.android.widgets.BookmarkDialog;
import com.meldalia.android.widgets.CtViewPager;
import com.meldalia.android.widgets.FavoriteDialog;
import com.meldalia.android.widgets.MailDialog;
import com.meldalia.android.widgets.MyGallery;
import com.meldalia.android.widgets.NoteDialog;
import com.meldalia.android.widgets.SearchDialog;
import com.meldalia.android.widgets.TouchImageView;
import com.meldalia.android.widgetutils.WVideo;
import com.meldalia.android.widgetutils.Widget;

import java.io.File;
import java.util.Vector;

public class ViewPagerActivity extends BaseActivity{

private String LOG_TAG = "ViewPagerActivity";

	private RelativeLayout openMenu;
	private RelativeLayout lineTop;
	private RelativeLayout lineBottom;
	private RelativeLayout menuBar;
	private RelativeLayout menuBarBottom;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; the note dialog uses the literal
	 * id 3.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final int DIALOG_FAVORITE = 1;
	public static final int DIALOG_BOOKMARK = 2;
	public static final int DIALOG_SEARCH = 4;
	public static final int DIALOG_MAIL = 5;

	private Button buttonBack;
	private Button buttonMessage;
	private Button buttonFavorite;
	private Button buttonBookmark;
	private Button buttonIndex;

	
	/**
	 * Static, so it is shared by every instance of this activity; each onCreate replaces it.
	 */
	private static FSUtils fsutils;
	/**
	 * Set in endOnCreate from whether cover.jpg exists, then handed to the favorite and bookmark
	 * dialogs.
	 */
	private static boolean hasCover;
	/**
	 * Either "small" or "big", chosen in onCreate; it selects the menu layout, whether the catalog
	 * title is bound, and whether the back button frees pager bitmaps.
	 */
	private String DEVICE;
	protected  int currentPage = 0;
	private ViewPager viewPager;
	private PagerAdapter adapter;
	private ImageAdapter imgAdapter;
	public ProgressDialog mProgressDialog;
	private TextView catalogLabel;
	protected int prevOrientation = -1;
	private Catalog browsedCatalog;
	/**
	 * Starts false, so the first toggle call opens the menu bars.
	 */
	private boolean isOpen = false;
	/**
	 * Set once the progress dialog has been built, so onCreateDialog builds it at most once per
	 * activity instance.
	 */
	private boolean dialog = false;
	/**
	 * Pending text for the note dialog; onCreateDialog hands it over when building that dialog,
	 * then clears it.
	 */
	private String textBookmark = null;
	/**
	 * Uses the button fields that attachElements assigns, so it must run after attachElements or
	 * every call here dereferences null.
	 */
	private void addListener(){
		//listener sul bottone indietro
		buttonBack.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
			      // Only big screens release all pager bitmaps before the main activity starts;
			      // this activity is not finished here.
			      if(DEVICE.equals("big")){
			    	  adapter.destroyAllBitmap();
			      }
			      Intent main = new Intent(ViewPagerActivity.this, MeldaliaActivity.class);
			      startActivity(main);
			}
		});
		//listener sul bottone mail
		buttonMessage.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				showDialog(DIALOG_MAIL);
			}
		});
		//listener sul bottone preferiti
		buttonFavorite.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				showDialog(DIALOG_FAVORITE);
			}
		});
		//listener sul bottone bookmark
		buttonBookmark.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				showDialog(DIALOG_BOOKMARK);

			}
		});

		//listener sul bottone ricerca
		buttonIndex.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				showDialog(DIALOG_SEARCH);
			}
		});

		openMenu.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
			   toggle();
			}
		});


	}

	/**
	 * The framework keeps the Dialog returned for an id and reuses it on later showDialog calls
	 * until removeDialog is called, so the page and lists passed here are read when the dialog is
	 * first built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			// Once the flag is set, later requests for this id fall through with a null dialog.
			if(!this.dialog){
				this.dialog = true;
				switch (id) {
					case DIALOG_DOWNLOAD_PROGRESS:
						mProgressDialog = new ProgressDialog(this);
						mProgressDialog.setMessage("Downloading file..");
						mProgressDialog.setCancelable(false);
						mProgressDialog.show();
						dialog = mProgressDialog;
						break;
					default:
						dialog = null;
				}
			}
			break;
		case DIALOG_FAVORITE:
			// The favorites list is read from shared preferences under the key "Preferiti" for
			// this catalog; bookmarks below use "Bookmark".
			dialog = FavoriteDialog.getDialog(this,new SharedPreferenceUtils().getList(this,browsedCatalog.getCatalogId(),"Preferiti"),browsedCatalog.getCatalogId(),currentPage,browsedCatalog,hasCover);
			break;
		case DIALOG_BOOKMARK:
			dialog = BookmarkDialog.getDialog(this,new SharedPreferenceUtils().getList(this,browsedCatalog.getCatalogId(),"Bookmark"),browsedCatalog.getCatalogId(),currentPage,browsedCatalog,hasCover);
			break;
		case 3: // dialog note
			// The pending text is consumed once, so a later note dialog starts without it unless
			// setTextBookmark is called again.
			if(textBookmark!=null){
				NoteDialog.setTextBookmark(textBookmark);
				textBookmark = null;
			}
			dialog = NoteDialog.getDialog(this,browsedCatalog.getCatalogId(),currentPage);
			break;
		case DIALOG_SEARCH:
	   	  // Search needs API level 11 (HONEYCOMB); on older systems only a toast is shown and null
	   	  // is returned.
	   	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	   			dialog = SearchDialog.getDialog(this, browsedCatalog);
	   	  else
	   		 Toast.makeText(getApplicationContext(), "Funzionalit\ufffd  disponibile dalla versione 11 di Android.\nLa tua versione \ufffd la numero: " +  android.os.Build.VERSION.SDK_INT,  Toast.LENGTH_SHORT).show();
			break;
		case DIALOG_MAIL:
			dialog = MailDialog.getDialog(this, browsedCatalog, currentPage);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	 /**
	  * Background Async Task to download file
	  * */
	 private void startDownload(String url){
		 //download file
		 DownloadCatalogFile downloader = new DownloadCatalogFile(this);
		 // The downloader receives this activity so it can reach it while the download runs.
		 downloader.execute(url);
	 }

	 /**
	  * Both adapters get null placeholder bitmaps.
	  */
	 public void endOnCreate(){

		 	Bitmap placeholder_l = null;
		 	Bitmap placeholder_p = null;

			//rilascio memoria
			System.gc();
			Runtime.getRuntime().gc();

			adapter = new PagerAdapter(this,browsedCatalog,placeholder_l,placeholder_p);
				viewPager = (ViewPager) findViewById(R.id.pager);

			// Keeps one page on each side of the current page alive.
			viewPager.setOffscreenPageLimit(1);
			viewPager.setAdapter(adapter);

			final MyGallery gallery = (MyGallery) findViewById(R.id.gallery1);
			gallery.setNumberPages(browsedCatalog.getPagesCount());
			imgAdapter = new ImageAdapter(this,browsedCatalog,placeholder_l,placeholder_p);
			gallery.setAdapter(imgAdapter);

			File pathCover = new File(fsutils.getCatalogImagesLdPath(browsedCatalog)+File.separator+"cover.jpg");
			if(pathCover.exists())
				hasCover = true;
			else
				hasCover = false;

			// On a swipe from page 2 to page 3, the listener stops the timer on page 2's image and
			// downgrades it. It resets page 3's wrapper position, removes page 2's web view and
			// pauses its videos. It then loads page 3's full image and starts its "auto" videos.
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				// Starts at 0 to match the pager's first page.
				int prevPage=0;
				@SuppressLint("NewApi")
				@Override
				public void onPageSelected(int position) {
					Log.v(LOG_TAG, "onPageSelected: position="+position);
					currentPage=position;
					 File pathCover = new File(fsutils.getCatalogImagesLdPath(browsedCatalog)+File.separator+"cover.jpg");
					 if(pathCover.exists())
						 gallery.setSelection(position);
					 else
						 gallery.setSelection(position);



					// Cleanup of the old page runs only when the page really changed; re-selecting
					// the same page skips it.
					if(prevPage!=currentPage){
						Log.v(LOG_TAG, "NEW PAGE:"+currentPage);
						TouchImageView iv = adapter.getImageView(prevPage);
						if(iv!=null){
							iv.cancelTimer();
							iv.downGrade();
							iv.setLoadComplete();
							adapter.getListWrapper().get(position).resetPosition();
							adapter.getListWrapper().get(prevPage).removeWebView();
						}
						// Every WVideo widget on the page being left is paused.
						Vector<Widget> list = adapter.getListWrapper().get(prevPage).getWidget();
						for(int i=0; i<list.size();i++){
							if(list.get(i) instanceof WVideo){
								WVideo vid = (WVideo)list.get(i);
								vid.pauseVideoRemote();
							}
						}
					}


					// The newly selected page gets its full-resolution image, and only videos
					// whose start mode is "auto" begin playing.
					TouchImageView iv = adapter.getImageView(currentPage);
					if(iv!=null){
						iv.updateFullImage();
					}
					Vector<Widget> list = adapter.getListWrapper().get(position).getWidget();
					for(int i=0; i<list.size();i++){
						if(list.get(i) instanceof WVideo){
							WVideo vid = (WVideo)list.get(i);
							if(vid.getStartVideo().equals("auto"))
								vid.startVideoRemote();
						}
					}
					prevPage = currentPage;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

				@Override
				public void onPageScrollStateChanged(int status) {
					// prevPage records the page where the user's drag began; onPageSelected keeps
					// it for jumps made with setCurrentItem, which do not drag.
					if(status==ViewPager.SCROLL_STATE_DRAGGING)
						prevPage=currentPage;

				}

			});


		    // A tapped thumbnail jumps the pager, which then fires onPageSelected above.
		    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                        goToPage(position);
                }
            });

		    // Drops the progress dialog shown while the catalog file was being fetched.
		    removeDialog(DIALOG_DOWNLOAD_PROGRESS);
	 }
	 /**
	  * The value is stored until the note dialog is next created.
	  */
	 public void setTextBookmark(String val){
		 this.textBookmark = val;
	 }



		@Override
	public  void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

      // The width of the default display picks the device class. Portrait at 720 gives "small";
      // portrait at 800 gives "big"; landscape at 960 gives "small"; landscape at 1280 gives
      // "big".
      Integer width = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();

      if((this.getScreenOrientation()==Configuration.ORIENTATION_PORTRAIT) && (width<800))
      	DEVICE = "small";
      else if((this.getScreenOrientation()==Configuration.ORIENTATION_LANDSCAPE) && (width<1000))
      	DEVICE = "small";
      else
      	DEVICE = "big";

		//svuoto la cache delle immagini
		BitmapsCache.getInstance(this).removeAll();

		fsutils = new FSUtils(this);
		// Window features have to be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);


		setContentView(R.layout.fragment_pager);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		// The chosen menu bar layout is inflated into the wrapper_menu frame of fragment_pager.
		if(DEVICE.equals("small")){
			FrameLayout viewGroup = (FrameLayout) findViewById(R.id.wrapper_menu);
			inflater.inflate(R.layout.menu_bar_small, viewGroup);   
		}
		else{
			FrameLayout viewGroup = (FrameLayout) findViewById(R.id.wrapper_menu);
			inflater.inflate(R.layout.menu_bar_big, viewGroup);
		}

		XMLUtils xmlutils = new XMLUtils();
		// getIntent().getExtras() must carry "catalogCode"; with no extras this line throws.
		browsedCatalog = xmlutils.loadXMLforCatalogPlaceholder(fsutils,getIntent().getExtras().getString("catalogCode"));

		// attachElements reads browsedCatalog for the title, so it must follow the load;
		// addListener needs the views it binds.
		attachElements();
		addListener();

		startDownload(browsedCatalog.getUrlSkin());

	}
	/**
	 * Shared by both closing animations, so the bars are hidden once the slide-out ends; it runs
	 * twice, and setting GONE again changes nothing.
	 */
	Animation.AnimationListener collapseListener  = new Animation.AnimationListener() {
		   public void onAnimationStart(Animation animation) {}
		   public void onAnimationRepeat(Animation animation) {}
		   public void onAnimationEnd(Animation animation) {
		      menuBar.setVisibility(View.GONE);
			  menuBarBottom.setVisibility(View.GONE);
			  lineTop.setVisibility(View.GONE);
			  lineBottom.setVisibility(View.GONE);
		   }
     };


	/**
	 * catalog_title is looked up only for the big layout, so catalogLabel stays null on small
	 * screens.
	 */
	private void attachElements(){
		openMenu = (RelativeLayout) findViewById(R.id.butt_open_menu);
		lineTop = (RelativeLayout) findViewById(R.id.line_top);
		lineBottom = (RelativeLayout) findViewById(R.id.line_bottom);
		menuBar = (RelativeLayout) findViewById(R.id.menu_bar);
		menuBarBottom = (RelativeLayout) findViewById(R.id.menu_bar_bottom);
		//bottoni barra
		buttonBack = (Button) findViewById (R.id.ButtonBackMain);
		buttonMessage = (Button) findViewById (R.id.ButtonMessage);
		buttonFavorite = (Button) findViewById (R.id.ButtonFavorite);
		buttonBookmark =  (Button) findViewById (R.id.ButtonBookmark);
		buttonIndex = (Button) findViewById (R.id.ButtonIndex);
		if(DEVICE.equals("big")){
			catalogLabel = (TextView) findViewById (R.id.catalog_title);
			catalogLabel.setText(browsedCatalog.getCatalogName());
		}
	}


	/**
	 * Moving the pager fires onPageSelected, which updates currentPage and the image and video
	 * state.
	 */
	public void goToPage(Integer nPage){

		File pathCover = new File(fsutils.getCatalogImagesLdPath(browsedCatalog)+File.separator+"cover.jpg");
		if(pathCover.exists())
			viewPager.setCurrentItem(nPage);
		else
			viewPager.setCurrentItem(nPage);

	}
	/**
	 * With a display height of 1280 and a bottom bar 100 tall, the bottom bar opens from a Y
	 * offset of 1280 to 1180 and closes back. The top bar moves between minus its own height and
	 * 0.
	 */
	@SuppressLint("NewApi")
	public void toggle() {
		 isOpen = !isOpen;
		 Display display = getWindowManager().getDefaultDisplay();
		 int height = display.getHeight();

		float bottom_up = height-menuBarBottom.getHeight();
		float bottom_down = height;

		TranslateAnimation animTop = null;
		TranslateAnimation animBottom = null;
		
		if(isOpen){
			// Bars are made visible before sliding in; when closing they stay visible until
			// collapseListener hides them.
			menuBar.setVisibility(View.VISIBLE);
			menuBarBottom.setVisibility(View.VISIBLE);
			lineTop.setVisibility(View.VISIBLE);
			lineBottom.setVisibility(View.VISIBLE);
			animTop = new TranslateAnimation(0, 0, -menuBar.getHeight(), 0);
			animBottom = new TranslateAnimation(0, 0, bottom_down, bottom_up);
		}
		else{
			animTop = new TranslateAnimation(0, 0, 0, - menuBar.getHeight());
			animTop.setAnimationListener(collapseListener);
			animBottom = new TranslateAnimation(0, 0, bottom_up, bottom_down);
			animBottom.setAnimationListener(collapseListener);
		}
        
		// Both slides last 150 ms and speed up toward the end.
		animTop.setDuration(150); 
        animTop.setInterpolator(new AccelerateInterpolator(1.0f));
        
        animBottom.setDuration(150); 
        animBottom.setInterpolator(new AccelerateInterpolator(1.0f));
        
        menuBar.startAnimation(animTop);
        // Each bar shares one Animation instance with its line, so they move together.
        lineTop.startAnimation(animTop);
        menuBarBottom.startAnimation(animBottom);
        lineBottom.startAnimation(animBottom);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back frees all pager bitmaps on any device before the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			adapter.destroyAllBitmap();
			return super.onKeyDown(keyCode, event);
      }
      return super.onKeyDown(keyCode, event);
	}


	public void setCurrentItem(Integer nPage) {
		viewPager.setCurrentItem(nPage);
	}
	
	/**
	 * Casts the pager, so the layout's pager view must be a CtViewPager or this throws
	 * ClassCastException.
	 */
	public void disableSwipeCT() {
		((CtViewPager)viewPager).setDisableDragWebView(true);
	}
	public void enableSwipeCT() {
		((CtViewPager)viewPager).setDisableDragWebView(false);
	}

	/**
	 * Stops the pager from intercepting touches; ViewGroup clears this request at the next
	 * touch-down.
	 */
	public void disableSwipe() {
		viewPager.requestDisallowInterceptTouchEvent(true);
	}
	public void enableSwipe() {
		viewPager.requestDisallowInterceptTouchEvent(false);
	}
	
	
	
	
	
	/**
	 * The bitmap cache is emptied here as well as at onCreate, so cached page bitmaps do not
	 * outlive the activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		BitmapsCache.getInstance(this).removeAll();
	}



}
