/*
 * Runs a search screen that switches between two fragments in one container: a history and keyword
 * list (tab 1) and a web page view (tab 3). Launch intents, shared text and fragment callbacks
 * through NavigationBridge all lead to search or searchVideoTab. These turn input into either a
 * URL for the web tab or a keyword for the history tab. showTab hides the current fragment and
 * shows the target, and tabState records the tabs reached so onBackPressed can step back through
 * them and close the activity when the stack is empty. Calls into a fragment that is not ready are
 * retried by re-posting on mainHandler.
 */
package com.ralsadex.vshining.search.gp;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.ralsadex.activity.BaseActivity;
import com.ralsadex.base.toast.ToastHelper;
import com.ralsadex.vshining.main.MainActivity;
import com.ralsadex.vshining.search.CallbackProvider;
import com.ralsadex.vshining.search.SearchAnalytics;
import com.ralsadex.vshining.search.SearchCallback;
import com.ralsadex.vshining.search.SearchHistoryStack;
import com.ralsadex.vshining.search.autocomplete.SearchHistoryFragment;
import com.ralsadex.vshining.search.autocomplete.SearchHistoryStore;
import com.ralsadex.vshining.search.web.WebSearchFragment;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.VideoSourceUtil;
import com.briteria.common.config.ActivityTracker;
import com.briteria.framework.log.AppLogger;

import gotube.video.downloader.lite.R;

public class SearchActivity extends BaseActivity implements CallbackProvider {

	/**
	 * Created on first use by getCallback and reused after that, so every fragment that asks for a
	 * callback gets the same bridge.
	 */
	private NavigationBridge navigator;
	/**
	 * The fragment last shown by showTab, or the one onAttachFragment matched to the top of
	 * tabState; null until a tab has been shown.
	 */
	private Fragment currentFragment = null;
	
	/**
	 * Tab on screen now: 0 means none yet, 1 is history and 3 is web. onBackPressed sets it to the
	 * popped tab, so the following showTab hides that tab's fragment.
	 */
	private int currentTab;
	/**
	 * Action the activity was started with; onBackPressed checks it when the last tab is popped.
	 */
	private String launchAction;
	
	private LinearLayout searchContainer;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Back stack of tab numbers; its top decides which fragment onAttachFragment adopts and which
	 * tab back returns to.
	 */
	private SearchHistoryStack tabState = new SearchHistoryStack();
	/**
	 * Set when the launch intent starts a search by itself, so the next onResume keeps the
	 * keyboard hidden once; updateSoftInputMode clears it.
	 */
	private boolean autoSearchPending = false;
	
	/**
	 * Maps fragment events to activity actions: a click hides the keyboard, a cancel shows it, a
	 * picked text goes to the history tab, and a submitted query runs search with wordOnly false.
	 */
	class NavigationBridge extends SearchCallback {

		@Override
		public void onViewClicked(View view) {
			hideSoftInput(view);
		}

		@Override
		public void onPositionSelected(int dest) {
			// Selecting position 0 while the stack holds only one tab is ignored; any other
			// selection acts like pressing back.
			if (0 != dest || SearchActivity.this.tabState.size() != 1) {
				SearchActivity.this.onBackPressed();
			}
		}

		@Override
		public void onCancel() {
			showInputMethod();
		}

		@Override
		public void onTextSelected(String text) {
			searchVideoTab(text);
		}

		@Override
		public void onSearchSubmitted(String query, String source) {
			search(query, false);
		}

	}
    
    /**
     * Finds a tab's fragment by its class simple name, which attachFragment uses as the tag, and
     * adds a new fragment when none is found. Only tabs 1 and 3 map to a fragment; any other
     * number returns null, so callers check for null.
     */
    private Fragment obtainFragment(final FragmentManager fragmentManager, int position) {
		Fragment fragment = null;
		switch (position) {
			case 3:
				fragment = fragmentManager.findFragmentByTag(WebSearchFragment.class.getSimpleName());
				if (null == fragment) {
					fragment = new WebSearchFragment();
					// The add is committed in its own transaction, ahead of the showTab
					// transaction that then shows or hides the fragment.
					attachFragment(fragmentManager, fragment);
				}
				break;
			case 1:
				fragment = fragmentManager.findFragmentByTag(SearchHistoryFragment.class.getSimpleName());
				if (null == fragment) {
					fragment = new SearchHistoryFragment();
					attachFragment(fragmentManager, fragment);
				}
				break;
		}
		return fragment;
	}
    
    /**
     * Replaces a keyword that matches a listed video source's title, ignoring case, with that
     * source's domain authority, so typing a site's name opens the site by search's URL rules. The
     * loop does not stop at a match, so if several titles match, the last one wins. Input with no
     * match comes back trimmed.
     */
    private String resolveQuery(String keyword) {
    	String resolved = keyword.trim();
    	for (VideoSource source : VideoSourceUtil.listedSources) {
    		if (null != source && keyword.equalsIgnoreCase(source.getTitle())) {
    			resolved = source.getDomainAuthority();
    			SearchAnalytics.trackWordRedirect(keyword);
    		}
    	}
	    return resolved;
    }
    
    private void attachFragment(final FragmentManager fragmentManager, final Fragment fragment) {
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.search_fragment, fragment, fragment.getClass().getSimpleName());
    	fragmentTransaction.commit();
    }
    
    private void search(String query, boolean wordOnly) {
        String searchKey = query.trim();
        // Blank input only shows a toast; nothing is loaded or saved.
        if (TextUtils.isEmpty(searchKey)) {
            ToastHelper.showToastResId(this, R.string.search_keyword_empty, false);
            return;
        }

        hideSoftInput(searchContainer);

	    String searchQuery = resolveQuery(searchKey);
	    
	    // The fromInput flag given to loadUrl is true for a typed URL or plain words and false for
	    // wordOnly searches and bare domains.
	    if (wordOnly) {
		    searchWebTab("https://www.google.com/search?tbm=vid&safe=off&q=" + Uri.encode(searchQuery), false);
	    } else if (searchQuery.startsWith("http://") || searchQuery.startsWith("https://")) {
	        searchWebTab(searchQuery, true);
        }else if (searchQuery.contains(".")) {
        	searchWebTab("http://" + searchQuery, false);
        } else {
        	searchWebTab("https://www.google.com/search?tbm=vid&safe=off&q=" + Uri.encode(searchQuery), true);
        }

        // History keeps the user's words, not the resolved URL. The history fragment records the
        // entry itself when it is current; otherwise the store from SearchHistoryStore.getInstance
        // is written directly.
        if (null != currentFragment && currentFragment instanceof SearchHistoryFragment) {
            ((SearchHistoryFragment) currentFragment).addToHistory(searchKey);
        } else {
            final SearchHistoryStore historyStore = SearchHistoryStore.getInstance(this);
            if (historyStore != null) {
                historyStore.addHistory(searchKey);
            }
        }
    }
    
    private boolean handleIntent(final Intent intent, final Bundle savedInstanceState) {
        boolean toBeSearching = false;
        if (savedInstanceState == null) {
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                String query = null;
                final String type = intent.getType();
                if (action.equals(Intent.ACTION_SEND) && !TextUtils.isEmpty(type)) {
                	query = intent.getStringExtra(Intent.EXTRA_TEXT);
                } else if (action.equals(Intent.ACTION_VIEW)) {
                    query = intent.getDataString();
                }
                if (!TextUtils.isEmpty(query)) {
                	if (query.contains("http://")) {
                		query = query.substring(query.indexOf("http://"), query.length());
                	}else if (query.contains("https://")) {
                		query = query.substring(query.indexOf("https://"), query.length());
                	}
                    toBeSearching = true;
                    search(query, false);
                }
            }
        }
        return toBeSearching;
    }
    
    /**
     * Called only after the fragment has accepted the query, so tabState never records a tab whose
     * load is still waiting on a retry.
     */
    private void selectTab(int mode) {
        if (mode != 1) {
            tabState.remove(1);
        }
        tabState.push(mode);
    }
    
    /**
     * Used when the intent carries no shared or viewed text. A missing or blank "keyword" extra
     * opens the history tab. "intent_auto_search" defaults to true, and "intent_search_word_only"
     * is passed on as wordOnly.
     */
    private void handleLaunchIntent(final Bundle savedInstanceState) {

        final Intent intent = getIntent();
        launchAction = intent.getAction();
        if (!handleIntent(intent, savedInstanceState)) {
            // Without a keyword, the page URL passed along with it is searched instead.
            final String keyword = TextUtils.isEmpty(intent.getStringExtra("keyword")) ? intent.getStringExtra("url") : intent.getStringExtra("keyword");
            if (keyword == null || TextUtils.isEmpty(keyword.trim())) {
                final int mode = 1;
                // With nothing to search, the history tab is shown and pushed directly, bypassing
                // selectTab, so the stack starts with 1.
                showTab(mode);
                tabState.push(mode);
            } else {
                final String cleanKeyword = keyword.trim();
                if (intent.getBooleanExtra("intent_auto_search", true)) {

                    // Keeps the keyboard hidden on the coming onResume, since the web tab opens
                    // straight away.
                    autoSearchPending = true;
                    boolean wordOnly = intent.getBooleanExtra("intent_search_word_only", false);
                    search(cleanKeyword, wordOnly);
                } else {
                    // With auto search turned off, the keyword goes to the history tab and no page
                    // is loaded.
                    searchVideoTab(cleanKeyword);
                }
            }
        }
    }
    
    /**
     * Until the fragment reports ready or onDestroy removes the retry, this re-posts itself on the
     * main thread every 20 ms with no limit. The tab is recorded in tabState only after the keyword
     * is shown.
     */
    private void searchVideoTab(final String text) {
        final int mode = 1;
        showTab(mode);
        if (null != currentFragment && currentFragment instanceof SearchHistoryFragment) {
            final SearchHistoryFragment historyFragment = (SearchHistoryFragment) this.currentFragment;
            if (historyFragment.isReady()) {
                historyFragment.searchFromHistory(text);
                selectTab(mode);
            } else {
                // Fragment not ready yet, retry shortly
                mainHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        searchVideoTab(text);
                    }
                }, 20);
            }
        }
    }
    
    /**
     * Shows tab 3 and loads the URL once the web fragment reports ready, re-posting itself every
     * 20 ms like searchVideoTab until then. The tab enters tabState only after loadUrl. If the
     * current fragment is not a WebSearchFragment, nothing is loaded or retried.
     */
    private void searchWebTab(final String query,  final boolean fromInput) {
        final int mode = 3;
        showTab(mode);
        if (null != currentFragment && currentFragment instanceof WebSearchFragment) {
            final WebSearchFragment webSearchFragment = (WebSearchFragment) this.currentFragment;
            if (webSearchFragment.isReady()) {
            	webSearchFragment.loadUrl(query, fromInput);
                selectTab(mode);
            } else {
                mainHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        searchWebTab(query, fromInput);
                    }
                }, 20);
            }
        }
    }
    
    /**
     * Switches the visible fragment in one transaction: hides the current tab's fragment, shows
     * the target's and stores the target in currentFragment. It does nothing for a tab below 1,
     * for the tab already shown, or while the activity is finishing, so retries that call it again
     * commit no new transaction.
     */
    private void showTab(final int targetTab) {
        if (targetTab >= 1 && targetTab != currentTab && !isFinishing()) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (currentTab != 0) {
                final Fragment fragment = obtainFragment(fragmentManager, currentTab);
				if (null != fragment) {
					fragmentTransaction.hide(fragment);
				}
            }
            currentFragment = obtainFragment(fragmentManager, targetTab);
			if (null != currentFragment) {
				fragmentTransaction.show(currentFragment);
			}
            // currentTab changes before the commit, so a call made before the transaction runs
            // already sees the new tab as current.
            currentTab = targetTab;
            fragmentTransaction.commit();
        }
    }
    
    /**
     * Sets keyboard behaviour on each resume: hidden once after an auto search, shown with a
     * resizing layout on the history tab, and otherwise left unchanged.
     */
    private void updateSoftInputMode() {
        final Window window = this.getWindow();
        if (autoSearchPending) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            autoSearchPending = false;
        } else if (currentFragment instanceof SearchHistoryFragment) {
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        }
    }
    
    /**
     * If the system says a rationale should be shown, the activity finishes. Otherwise write
     * access is requested with code 1000, and a denial of that request also finishes it. When
     * permission is already granted, nothing happens.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission(){
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			    PackageManager.PERMISSION_GRANTED) {
		    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    AppLogger.error("SearchActivity", "shouldShowRequestPermissionRationale success!");
			    finish();
		    } else {
			    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    1000);
		    }
	    }
    }
    
	@Override
	public SearchCallback getCallback() {
		if (null == navigator) {
			navigator = new NavigationBridge();
		}
		return navigator;
	}
	
	/**
	 * Adopts an attached fragment as currentFragment when its type matches the tab on top of
	 * tabState, for example a history fragment while 1 is on top. This includes fragments added
	 * through attachFragment.
	 */
	@Override
	public void onAttachFragment(final Fragment fragment) {
		super.onAttachFragment(fragment);
		switch (tabState.peek()) {
			case 1:
				if (fragment instanceof SearchHistoryFragment) {
					currentFragment = fragment;
				}
				break;
			case 3:
				if (fragment instanceof WebSearchFragment) {
					currentFragment = fragment;
				}
				break;
		}
	}
	
	public void hideSoftInput(final View view) {
		if (null != view) {
            final Context context = view.getContext();
            if (null != context) {
                final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
	}
	
	
	public void showInputMethod() {
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
	@Override
	public void onBackPressed() {
        // While the web fragment reports that it can go back, this method does nothing; only
        // otherwise does it pop the tab stack.
        if (!(currentFragment instanceof WebSearchFragment) ||
            !((WebSearchFragment) currentFragment).canGoBack()) {
            hideSoftInput(searchContainer);
            // The popped tab becomes currentTab, so showTab hides its fragment while revealing the
            // tab beneath; for example, stack [1, 3] pops 3 and shows 1.
            currentTab = tabState.pop();
            int size = tabState.size();
            if (size > 0) {
                showTab(tabState.peek());
            } else {
                // When the stack empties after a launch with this action and this is the only live
                // activity, MainActivity is started first, so the app still has a screen once this
                // one closes.
                if ("com.intent.action.fcm.search".equalsIgnoreCase(launchAction) && ActivityTracker.countAlive() == 1) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                super.onBackPressed();
            }
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_plus);
        final Window window = getWindow();
        window.setFormat(PixelFormat.TRANSLUCENT);
        // The fragment container also serves as the view whose window token hideSoftInput uses.
        searchContainer = (LinearLayout) findViewById(R.id.search_fragment);

		//android6.0权限判断
		requestStoragePermission();
		// requestPermissions returns at once, so a launch search can start while the permission
		// dialog is still open.
		handleLaunchIntent(savedInstanceState);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		AppLogger.debug("baseActivity", "requestCode: %d", requestCode);
		// Only a denial of the first permission finishes the activity; an empty result array,
		// which a cancelled request returns, leaves it open.
		if (requestCode == 1000) {
			if (null != grantResults && grantResults.length > 0) {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					finish();
				}
			}
		}
	}
    
	@Override
	protected void onResume() {
		updateSoftInputMode();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Retries still waiting for a fragment would otherwise keep re-posting and hold the activity.
		mainHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
    
}
