/*
 * Shows a web page inside a WebView and sends taps on links to other apps according to their
 * scheme. It also shows an error dialog when the main page fails, and answers the page's location
 * requests. ErrorAwareWebViewClient keeps pageUrl, set as pages start, and its own lastUrl, set
 * each time a link is handed off or loaded. An about:blank navigation replays lastUrl.
 * GeoChromeClient stores a pending geolocation callback, and onRequestPermissionsResult answers
 * and clears it for request code 1. The loading flag and refreshItem let onPageStarted,
 * onPageFinished and onCreateOptionsMenu show the refresh indicator in any order.
 */
package com.mivorio.dev710560.app877001;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website656024 extends MivorioActivity {

    /**
     * Passed to requestPermissions on both request paths; onRequestPermissionsResult needs every
     * entry of grantResults granted, so both permissions must be allowed.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * -1 means not loaded yet; onCreate fills it once from AppInfo.getConfigId.
     */
    int appInfoState = -1;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();	
	
	/**
	 * Set in onCreate and set to null by onRenderProcessGone, which is why the other methods check
	 * it for null first.
	 */
	WebView webView;
	/**
	 * URL of the last page that started loading, other than about:blank. showError compares
	 * against it to tell the main page from failed subresources, and retry and refresh reload it.
	 */
	private String pageUrl;
	/**
	 * Null until onCreateOptionsMenu runs, so the refresh animation calls check it.
	 */
	MenuItem refreshItem;
	
	private int selectedIndex = -1;
	
	/**
	 * Private and only set here, so sms and smsto links go through openExternal and the
	 * useAppLinks branch of handleUrl is not reached.
	 */
	private boolean useAppLinks = false;
	/**
	 * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it so a menu created
	 * during a load still shows the indicator.
	 */
	private boolean loading = false;
	
	/**
	 * Private and only set here; while false, onCreate leaves WebView geolocation off and each
	 * prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause; showError skips its dialog while it is false.
	 */
	private boolean resumed;
	/**
	 * Hold the WebView's geolocation request while a system or rationale dialog is open; they stay
	 * set until onRequestPermissionsResult answers them.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	
	/**
	 * Answers storage quota and geolocation prompts from the page. A location request is granted
	 * at once when both permissions are held. Otherwise the request is saved and the user is
	 * asked, with a rationale dialog first when the system says one is due.
	 */
	final class GeoChromeClient extends WebChromeClient {
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
	            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

	        // Grants twice the estimated size, for example an estimate of 5 MB yields a 10 MB
	        // quota.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }

	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin,
	            final GeolocationPermissions.Callback callback) {
	        if (geolocationEnabled) {
                // Both location permissions are already granted
                if (ContextCompat.checkSelfPermission(Website656024.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(Website656024.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
                    // The third argument false tells WebView not to retain the decision, so each
                    // later request comes through here again.
                    callback.invoke(origin, true, false);
                    return;
                }

                // Save the permission request callback, then wait for user response
                pendingCallback = callback;
                pendingOrigin = origin;

                // If no rationale needs to be shown for either permission then ask directly
                if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website656024.this, Manifest.permission.ACCESS_FINE_LOCATION)) &&
                        (!ActivityCompat.shouldShowRequestPermissionRationale(Website656024.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {

                    // Request code 1 must match the check in onRequestPermissionsResult, which is
                    // where the saved callback gets its answer.
                    ActivityCompat.requestPermissions(Website656024.this, locationPermissions,
                            1);
                    return;
                }

                // If we reach here, then the user has explicitly denied one of the permissions so we display an explanation dialog

                String message = getString(R.string.location_permission_request);

                // Request the permissions on the positive button, deny on the negative one
                OnClickListener listener = new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website656024.this, locationPermissions,
                                        1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Uses the saved fields, so the denial reaches the same origin
                                // that was stored above.
                                pendingCallback.invoke(pendingOrigin, false, false);
                                break;
                        }
                    }
                };

                // Dismissing with back or an outside tap also denies, so the page gets an answer
                // when the user leaves the dialog without a button.
                OnCancelListener cancelListener = new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingCallback.invoke(pendingOrigin, false, false);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(Website656024.this);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, listener);
                builder.setNegativeButton(android.R.string.cancel, listener);
                builder.setOnCancelListener(cancelListener);
                // No answer is given here; it comes from the button listener, the cancel listener
                // or onRequestPermissionsResult.
                builder.create().show();

            } else callback.invoke(origin, false, false);
	    }
	}
	
	/**
	 * Decides for each navigation whether WebView loads it or another app opens it. It tracks page
	 * start and finish for the refresh indicator and pageUrl, and turns a failure of the main page
	 * into a blank page plus a retry dialog.
	 */
	final class ErrorAwareWebViewClient extends WebViewClient {
	    /**
	     * Target of the last link handled or loaded; it starts empty and is replayed when an
	     * about:blank navigation arrives.
	     */
	    String lastUrl = "";

	    private void showError(final WebView view, String failingUrl) {
	        // A resource has failed so if this is the main page show an error dialog
            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");    // Replace the built-in error page
                // The blank page is still loaded when the activity is paused or finishing; only
                // the dialog is skipped.
                if (!resumed || isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(Website656024.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new OnClickListener() {
                    public void onClick(DialogInterface arg, int id) {
                        if (pageUrl != null) {
                            // Retry reloads the main page into the WebView that reported the
                            // error.
                            view.loadUrl(pageUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        /**
         * Records lastUrl before starting the intent, so an about:blank replay targets it; returns
         * false with a toast when building or starting the intent throws.
         */
        private boolean openExternal(Uri url, String scheme) {
            lastUrl = url.toString();
            try {
                Intent intent = BrowserIntents.createIntent(url, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The result is returned by shouldOverrideUrlLoading: true means the link was handled here
         * and WebView does not load it, false lets WebView load it. Checks run in order: the
         * isMivorioUri case, tel, sms or smsto when app links are off, mailto, geo, market,
         * vnd.youtube, then the app-links branch or the default branch.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            if (UriChecks.isMivorioUri(uri)) {
	            if (!BrowserIntents.openAppLink(Website656024.this, uri)) {
		            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
	            }
	            
	            // Returning true keeps WebView from loading the mivorio URI itself.
	            lastUrl = uri.toString();
	            return true;
            }

	        if ("tel".equals(scheme)) {
		        // ACTION_DIAL opens the dialer with the number filled in and does not place the
		        // call.
		        startIntent(Intent.ACTION_DIAL, IntentFactory.createIntent(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
		    }
	        else if (!useAppLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The result of openExternal is ignored; true is returned either way, so WebView
                // never loads an sms link.
                openExternal(IntentFactory.createIntent(uri, 5432), scheme);
	        	return true;
	        }
		    else if ("mailto".equals(scheme)) {
			    startIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
			    startIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5418), R.string.no_app_found_to_open_map_location);
			    return true;
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useAppLinks) {
                String fallbackString = null;
                Uri fallbackUri = null;
                try {
                    // A URI that loads internally is not opened externally. Returning false lets
                    // WebView load it itself.
                    if (UriChecks.shouldLoadInternally(uri)) {
                        lastUrl = uriString;
                        return false;
                    }
                    fallbackUri = IntentFactory.fallbackUri(uri);
                    fallbackString = fallbackUri.toString();
                    try {
                        BrowserIntents.openInBrowser(view.getContext(), fallbackString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackString;
                    return true;
                } catch (Exception e) {
                    // Report the failure below
                }
                // After an exception there are three cases: an internally loadable URI, a fallback
                // that was built but failed to open, and no fallback at all. In each case a toast
                // is shown and true is returned.
                if (UriChecks.shouldLoadInternally(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.shortDisplayName(UriChecks.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                } else if (fallbackUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(fallbackUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = fallbackString;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uriString;
                return true;
            } else {
                // The asset webkit path passes straight through to WebView without updating
                // lastUrl.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriString)) {
                    // With the initial empty lastUrl the parsed URI has no scheme, so validScheme
                    // is false and the loadUrl branch runs.
                    Uri lastUri = Uri.parse(lastUrl);
                    String lastScheme;
                    boolean validScheme = lastUri != null
                            && ((lastScheme = lastUri.getScheme()) != null
                                && ("mivorio".equals(lastScheme)
                                    || "tel".equals(lastScheme)
                                    || "mailto".equals(lastScheme)
                                    || "geo".equals(lastScheme)
                                    || "market".equals(lastScheme)
                                    || "vnd.youtube".equals(lastScheme)
                                    || "sms".equals(lastScheme)
                                    || "smsto".equals(lastScheme)
                                )
                            );

                    if (validScheme) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    // Ordinary links are recorded and left for WebView to load.
                    lastUrl = uriString;
                    return false;
                }
                return true;
            }
        }

        /**
         * An errorResId of 0 suppresses the toast; lastUrl is updated even when the intent fails.
         */
        private boolean startIntent(String action, Uri uri, int errorResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
		public void onPageFinished(WebView view, String url) {
            loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes cookies to storage after each page.
			CookieSyncManager.getInstance().sync();

			// Clearing history on the blank error page stops the back key from returning to the
			// failed page, so onKeyDown falls through to the activity.
			if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the error placeholder never replaces pageUrl, and retry
            // and refresh still target the real page.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Overload that receives a WebResourceRequest; both overloads end in handleUrl, so the
            // routing rules are the same.
            return handleUrl(view, request.getUrl());
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked rather than parsed.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Subresource failures arrive here too, but showError only acts when the URL equals
            // pageUrl.
            showError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Same handling as the older overload; only the request URL is used.
            showError(view, request.getUrl().toString());
        }
        
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        	// A WebView whose renderer has died can't be used again, so it is destroyed and the
        	// field cleared; later callers see null.
        	if (webView != null) {
        		webView.destroy();
        		webView = null;
        	}
        	// true: prevent app crash
        	return true;
        }
        
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps through WebView history first and reaches the activity only when
		// there is nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (appInfoState == -1) {
            appInfoState = AppInfo.getConfigId(this);
        }

        setToolbarTitle(R.string.Website656024_activity_title);

		// CookieSyncManager.getInstance, used in onPageFinished, onPause and onResume, needs this
		// instance created first.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoChromeClient());
        // Geolocation is enabled only when the flag is set, so GeoChromeClient receives prompts
        // only in that case.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new ErrorAwareWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database path built from the package name inside the app's data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            // These calls exist only from Lollipop on; compatibility mode allows some insecure
            // content on secure pages, and third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (VERSION.SDK_INT > VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(PluginState.ON);
		}
		
		// All zoom flags follow zoomEnabled, while the on-screen zoom buttons stay hidden so
		// zooming is by gesture.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go first to an app for the MIME type, then to a browser, then end in a toast.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent,
		                                    String contentDisposition, String mimetype,
		                                    long contentLength)
		    {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(i);
		        } catch (ActivityNotFoundException e) {
					try {
						BrowserIntents.openInBrowser(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
		        }
		    }
		});
		
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("com.mivorio.dev710560.app877001.NAVIGATION_PAGE");
		}
		if (navPage != null && !navPage.equals("")) {
			String navPageUrl = "file:///android_asset/Website656024" + navPage;
			webView.loadUrl(navPageUrl);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website656024_webview_content));
			}
		}

        // Loaded again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If a load began before the menu existed, onPageStarted found no item, so the animation
		// starts here instead.
		refreshItem = menu.findItem(R.id.refresh);
        if (loading) startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Expanding the action view shows the refresh indicator; onPageFinished collapses it.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Loading pageUrl instead of reload replaces a blank error page with the real page;
			// reload is used only before any page has started.
			case R.id.refresh: {
				if (webView != null) {
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Restored in onCreate when no navigation page extra is given.
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cookie sync is stopped while paused, and clearing resumed stops showError from opening
		// dialogs.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
        resumed = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Looks up WebView's no-argument onPause or onResume by name and calls it on webView; any
	 * lookup or call failure is ignored and the lifecycle goes on.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// Do nothing, just keep processing.
			} catch (IllegalAccessException e) {
				// Do nothing, just keep processing.
			} catch (InvocationTargetException e) {
				// Do nothing, just keep processing.
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, and results arriving with no pending geolocation request, go to the
        // superclass.
        if (requestCode != 1 || pendingCallback == null || pendingOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            boolean permissionGranted = false;

            // If request is cancelled, then the result arrays are empty; otherwise every permission must be granted
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }

            pendingCallback.invoke(pendingOrigin, permissionGranted, false);
            // Clearing after answering means the callback is answered once, and later results for
            // code 1 go to the superclass.
            pendingCallback = null;
            pendingOrigin = null;
        }
    }



    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website656024_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type string reported alongside the activity title for analytics.
		return "Website";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

}
