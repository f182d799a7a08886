/*
 * Hosts a WebView screen that loads a bundled asset page, a saved state, or a configured start
 * URL, and sends link taps through PageClient. PageClient.handleUrl looks at each link's scheme
 * and either lets the WebView load it (returns false) or hands it to another app through an intent
 * (returns true). It records each handled URL in lastUrl so that an about:blank load can replay
 * it. A failed load of the current page swaps in about:blank and, while the activity is resumed,
 * offers a retry dialog. ChromeClient answers geolocation prompts, holding the callback in
 * geoCallback/geoOrigin until onRequestPermissionsResult can answer it.
 */
package com.mivorio.dev710560.app877001;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website656022 extends MivorioActivity {

	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last non-blank URL whose load started; refresh and Retry reload it, and handleLoadError
	 * reacts only when the failing URL equals it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; it gates the no-connection dialog.
	 */
	private boolean resumed;
	/**
	 * -1 means not yet fetched; onCreate fills it once.
	 */
	int configId = -1;

	private int pendingIndex = -1;
	/**
	 * When true, sms/smsto links skip their own branch, and links not claimed by an earlier scheme
	 * branch go to the external-browser branch of handleUrl.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can restart the
	 * refresh indicator if the menu is built while a page is loading.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true; 
	/**
	 * Holds a pending geolocation prompt while the rationale dialog or system permission request
	 * is open; onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	final class PageClient extends WebViewClient {
		
		/**
		 * Most recent URL handled, whether it was loaded in the WebView or passed to an intent;
		 * starts empty.
		 */
		String lastUrl = "";
		
		/**
		 * Launch an intent for the specified URI and scheme.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			
			// Recorded before launching, so an about:blank replay can retry this link even if this
			// launch fails.
			lastUrl = uri.toString();
			try {
				Intent intent = BrowserIntents.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				// Any exception from building or starting the intent ends in a toast and false;
				// handleUrl ignores the return value.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
			}			
			return false;
		}

		/**
		 * Launch an intent of the specified action type for the specified URI.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int msg) {
			
			lastUrl = uri.toString();
			try	{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)	{
				// A msg of 0 suppresses the toast.
				if (msg != 0)
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();				
			}
			return false;			
		}		

		/**
		 * Returns true when the link was dealt with outside the WebView, or was dropped after a
		 * toast; returns false to let the WebView load it. Branch order matters: app links and the
		 * tel, sms, mailto, geo, market and vnd.youtube schemes are tested before openExternally,
		 * so those links never reach the external-browser branch.
		 */
		private boolean handleUrl(final WebView view, final Uri u) {
			
			final String scheme = u.getScheme();
			final String url = u.toString();
			
			if (UriChecks.isMivorioUri(u)) {
				if (!BrowserIntents.openAppLink(Website656022.this, u))
					Toast.makeText(getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(u)),
						Toast.LENGTH_SHORT).show();
				lastUrl = u.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// Opens the dialer with the number prefilled instead of calling directly; the URI
				// is first converted by UriChecks.toDialUri.
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.createIntent(UriChecks.toDialUri(u), 5432), R.string.dialer_not_available);
				return true;								
			}
			else if ((!openExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				startExternalIntent(IntentFactory.createIntent(u, 5432), scheme);
				return true;								
			}
			else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createIntent(u, 5418), R.string.no_email_clients_configured);
				return true;								
			}
			else	if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createIntent(u, 5418), R.string.no_app_found_to_open_map_location);
				return true;								
			}
			else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createIntent(u, 5432), R.string.no_app_found_to_open_market_link);
				return true;								
			}			
			else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createIntent(u, 5383), R.string.no_app_found_to_open_url);
				return true;								
			}
			// When links open externally, try an external web browser.
			else if (openExternally) {
				// trimUri is non-null only if fallbackUri returned without throwing, and in that
				// case trimmed is also true.
				Uri trimUri = null;
				String trimUrl = null;
				boolean trimmed = false;
				try {
					// A link that qualifies for internal loading returns false here, so the
					// WebView shows it even when links open externally.
					if (UriChecks.shouldLoadInternally(u)) {
						lastUrl = url;
						return false;
					}
					else {
						trimUri = IntentFactory.fallbackUri(u);
						trimUrl = trimUri.toString();
						trimmed = true;
					}
				}
				catch (Exception e) {
					// Falls through to the failure messages below.
				}
				if (trimmed) {
					try {
						try {
							// A missing browser only produces a toast; the link still counts as
							// handled, and lastUrl takes the fallback URL.
							BrowserIntents.openInBrowser(view.getContext(), trimUrl);
						}
						catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
						}
						lastUrl = trimUrl;
						return true;
					}
					catch (Exception e) {
						// Falls through to the failure messages below.
					}
				}
				// Reached when building the fallback threw, or when opening it threw something
				// other than ActivityNotFoundException. The toast names the shortened display URL
				// if the link qualifies for internal loading, otherwise the fallback URL if one
				// exists, otherwise the original. Every path returns true, so the WebView never
				// loads the link.
				if (UriChecks.shouldLoadInternally(u))
					Toast.makeText(getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriChecks.shortDisplayName(UriChecks.getDisplayUrl(u))),
						Toast.LENGTH_SHORT).show();
				else if (trimUri != null) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(trimUri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = trimUrl;
					return true;
				}
				else
					Toast.makeText(getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(u)),
						Toast.LENGTH_SHORT).show();
				
				lastUrl = url;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				
				// about:blank stands in for the last URL; handle that one again.
				Uri lastLoadedUri = Uri.parse(lastUrl);
				
				boolean loadPreviousByIntent = false;
				
				if (lastLoadedUri != null) {
					
					String lastScheme = lastLoadedUri.getScheme();
					
					loadPreviousByIntent = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				
				if (loadPreviousByIntent)
					handleUrl(view, lastLoadedUri);
				else
					view.loadUrl(lastUrl);

				return true;
			}
			else {
				lastUrl = url;
				return false;				
			}
		}

		/**
		 * Callback used on platforms before N. A null or empty URL blocks the load and is stored
		 * as lastUrl.
		 */
		@SuppressWarnings("deprecation")
		@Override		
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if ((url != null) && (!url.equals("")))
				return handleUrl(view, Uri.parse(url));
			else {
				lastUrl = url;
				return true;									

			}
		}

		@Override		
		public void onLoadResource(WebView view, String url) {
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Error callback used before N; it receives the failing URL as a string.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}
		
		/**
		 * On N and later this request-based variant is called, and the request's Uri is passed
		 * straight to handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}		
		
		/**
		 * Returning true keeps the app process alive after the renderer exits. webView becomes
		 * null, which the null checks in invokeWebViewMethod, onKeyDown, onSaveInstanceState and
		 * the refresh handler guard against.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The renderer is gone; release the WebView.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		private void handleLoadError(final WebView view, String failingUrl) {
			
			// Only a failure of the main page matters; other failing URLs are ignored.
			// onPageStarted skips about:blank, so after the placeholder loads, currentUrl still
			// holds the failing URL for Retry to reload.
			if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
				view.loadUrl("about:blank");
				// Avoids showing a dialog over an activity that is paused or finishing.
				if ((resumed) && (!isFinishing())) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website656022.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			// about:blank is excluded so currentUrl keeps pointing at the real page after an
			// error.
			if (!url.equals("about:blank"))
				currentUrl = url;
			
			loading = true;
			startRefreshing();
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			loading = false;
			if (refreshItem != null) 
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			// Flushes cookies to persistent storage after every finished page.
			CookieSyncManager.getInstance().sync();
			
			// Clearing history after the blank placeholder stops the back key from returning to
			// it; this also drops all earlier entries.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView; onPause and
	 * onResume use it.
	 */
	private void invokeWebViewMethod(String methodName) {

		if (webView == null)
			return;

		// Method may be missing on this platform version; failures are ignored.
		try {
			Class<WebView> webViewClass = WebView.class;
			Method method = webViewClass.getMethod(methodName);
			method.invoke(webView);
		}
		catch (NoSuchMethodException e) {
		}
		catch (IllegalAccessException e) {
		}
		catch (InvocationTargetException e) {
		}
	}

	final class ChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalQuota, 
			WebStorage.QuotaUpdater quotaUpdater) {
			
			// The new quota is twice the estimated size, e.g. an estimate of 5 MB gives 10 MB; the
			// current and total quotas are not consulted.
			long newQuota = estimatedDatabaseSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}					

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			
			// When geolocation is disabled, the origin is denied at once and the answer is not
			// retained.
			if (geolocationEnabled) {
				
				// Both location permissions must already be granted to allow; retain is false, so
				// the page is asked again next time.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website656022.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website656022.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					callback.invoke(origin, true, false);
				else {
					
					// Stored before asking, so the dialog listeners or onRequestPermissionsResult
					// can answer the prompt later.
					geoCallback = callback;
					geoOrigin = origin;
					
					// When the system asks for a rationale, a dialog comes first: OK sends the
					// permission request, while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website656022.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website656022.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						
						String msg = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website656022.this, locationPermissions, 1);
									break;
								}
							}					
						};
						
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {					
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};							
						
						android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Website656022.this);
						alert.setMessage(msg);
						alert.setPositiveButton(android.R.string.ok, l);
						alert.setNegativeButton(android.R.string.cancel, l);
						alert.setOnCancelListener(onCancel);
						alert.create().show();
					}
					else
						ActivityCompat.requestPermissions(Website656022.this, locationPermissions, 1);
				}
			}
			else
				callback.invoke(origin, false, false);
		}
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}	
	
	@Override
	public String[] getParentClassNamesArray() {
	
		Resources res = getResources();
		// Parent class names come from a string array resource.
		return res.getStringArray(R.array.activity_000_classes);
	}	

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the back/forward list, which onCreate restores when no navigation page extra is
		// given.
		if (webView != null)
			webView.saveState(outState);
	}
	
	protected final void startRefreshing() {		
		if (refreshItem != null) 
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	

		// The -1 sentinel lets an already set configId survive.
		if (configId == -1)
			configId = AppInfo.getConfigId(this);

		setToolbarTitle(R.string.Website656022_activity_title);
		
		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are attached before any load, so the first page already goes through them.
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Databases are kept under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= 21) {
			 // On API 21 and later, mixed content uses compatibility mode and third-party cookies
			 // are accepted.
			 webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			 android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
					
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);			
		
		webView.getSettings().setSupportZoom(zoomEnabled); 
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled); 
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download opens in an app registered for its MIME type, then in a browser, and
		// otherwise shows a toast.
		webView.setDownloadListener(new DownloadListener() {   
		    public void onDownloadStart(String url, String userAgent, 
		            String contentDisposition, String mimetype, 
		            long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW);   
		        i.setDataAndType(Uri.parse(url), mimetype);   
		        try {
					startActivity(i);
				} 
		        catch (ActivityNotFoundException e) {
					try {
						BrowserIntents.openInBrowser(webView.getContext(), url);
					}
					catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT).show();
					}
				}
		    }   

		});
		
		String navigationPage = "";
		
		Intent intent = getIntent();
		
		if (intent != null) 
			navigationPage = intent.getStringExtra("com.mivorio.dev710560.app877001.NAVIGATION_PAGE");
		
		if ((navigationPage != null) && (!navigationPage.equals(""))) {
			String url = "file:///android_asset/" + "Website656022" + navigationPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Website656022_webview_content));
		
		LinearLayout contentAdLayout = ((LinearLayout) findViewById(R.id.contentAdLayout)); 
		AdLoader.load(this, contentAdLayout);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);		
		
		// The menu can be built after onPageStarted has already run, which is why the loading flag
		// is checked here.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (loading) 
			startRefreshing();
		
		return super.onCreateOptionsMenu(menu);	
	}

	@Override public void onDelayedAdLoad()	{ 
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = ((LinearLayout) findViewById(R.id.contentAdLayout)); 
		AdLoader.load(this, contentAdLayout);
	};		
	
	@Override
	public void onDestroy() {

		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key walks the WebView history before leaving the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack())) {
			webView.goBack();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loading currentUrl instead of calling reload() replaces an about:blank error
				// placeholder with the real page.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
				return true;
			}
			else
				return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
    @Override
	public void onPause() {
		
		super.onPause();
		// Pauses the WebView and stops cookie syncing while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		switch (requestCode) {
		case 1:
			// With a pending prompt, access is allowed only if the results are non-empty and every
			// entry is granted. Without a pending prompt, code 1 falls through to the default case
			// and is passed to super.
			if ((geoCallback != null) && (geoOrigin != null)) {
				boolean allowed = true;
				
				if (grantResults.length > 0) {
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							allowed = false;
							break;
						}
					}
				}
				else
					allowed = false;
				 
				geoCallback.invoke(geoOrigin, allowed, false);
			
				// Cleared so that a later result cannot answer a prompt that has already been
				// answered.
				geoCallback = null;
				geoOrigin = null;
				
				return;
			}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
	}	

    @Override
	public void onResume() {
		
		super.onResume();
		// Resumes the WebView and cookie syncing, then marks the activity resumed for
		// handleLoadError.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}		
	
	@Override
	public void onStart() {
		
		super.onStart();
	}

	@Override
	public void onStop() {
		
		super.onStop();
	}	

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);		
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website656022_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}	
		
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}	


}
