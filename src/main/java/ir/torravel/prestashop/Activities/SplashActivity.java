/*
 * Startup screen that reads the app id, web service URL and key, and the splash styling from the
 * manifest meta-data, then requests "get_shop_info". A failed request goes through a chain of
 * one-shot retries tracked by static flags on G. A good reply is checked layer by layer, stores
 * localization, configuration and cookie data, and routes to the update, welcome, login or main
 * screen in that order of priority. A failure that ends the chain hides the spinner and shows
 * Retry and Close, and Retry calls loadShopInfo again.
 */
package ir.torravel.prestashop.Activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ir.torravel.prestashop.Classes.LauncherActivity;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class SplashActivity extends LauncherActivity {
	ProgressBar progressBar;
	Button closeButton;
	View splashContainer;
	Button retryButton;
	ImageView splashImage;
	/**
	 * Holds the manifest ws_url apart from G.wsUrl, so the original address can be restored once
	 * the retry chain runs out.
	 */
	String wsUrl = null;
	
	private void showError() {
		progressBar.setVisibility(View.GONE);
		retryButton.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.VISIBLE);
	}
	
	private String getMetaString(Bundle b, String key) {
		Object o = b.get(key);
		// Returns an empty string instead of null for a missing key, so callers can append the
		// result to "#" directly; a value of any type is turned into text.
		return o != null ? o.toString() : "";
	}
	
	private void onCloseClicked(View v) {
		finish();
	}
	
	private void onRetryClicked(View view) {
		loadShopInfo();
	}
	
	/**
	 * The reply is checked at two levels, the outer envelope and its data, and each level has its
	 * own error list; a failed decode or null data shows the error buttons with no message.
	 */
	private void handleShopInfoResponse(String message) {
		WebServiceCore.GetShopInfoResponse response;
		response = ToolsCore.jsonDecode(message, WebServiceCore.GetShopInfoResponse.class);
		if (response == null) {
			showError();
			return;
		}
		if (response.hasError) {
			showError();
			ToolsCore.displayErrors(this, response.errors);
			return;
		}
		if (response.data == null) {
			showError();
			return;
		}
		if (response.data.hasError) {
			showError();
			ToolsCore.displayErrors(this, response.data.errors);
			return;
		}
		G.setLocalization(response.data.localization);
		G.setConfiguration(response.data.configuration);
		CookieCore.update(response);
		shopInfo = response;
		// An available update comes before the welcome screen, which comes before forced login;
		// the main screen opens only when none of these applies.
		if (response.data.version_info != null) {
			gotoUpdate();
		} else if (response.data.welcome_active == 1) {
			gotoWelcome();
		} else if (response.data.force_login == 1) {
			gotoLogin();
		} else {
			gotoMain();
		}
	}
	
	private void setupViews() {
		splashContainer = findViewById(R.id.splashContainer);
		splashImage = findViewById(R.id.splashImageView);
		progressBar = findViewById(R.id.splashProgressBar);
		retryButton = findViewById(R.id.splashButtonRetry);
		retryButton.setOnClickListener(view -> onRetryClicked(view));
		closeButton = findViewById(R.id.splashButtonClose);
		closeButton.setOnClickListener(view -> onCloseClicked(view));
	}
	
	private void setFullScreen() {
		int uiOptions;
		// From KitKat on, sticky immersive mode is added so the bars hide again after a swipe
		// reveals them; older versions get the same flags without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LOW_PROFILE;
		else
			uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LOW_PROFILE;
		splashContainer.setSystemUiVisibility(uiOptions);
	}
	
	private void loadShopInfo() {
		// Every call, retries included, puts the screen back into its loading state before sending
		// the request.
		progressBar.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		HashMap<String, String> params = new HashMap<>();
		params.put("version_name", ToolsCore.getVersionName(this));
		// A null result means no request went out and no callback will follow, so the error
		// buttons are shown right away.
		if (WebRequestHelper.sendRequest(this, "get_shop_info", params) == null)
			showError();
	}
	
	@Override
	public boolean onWebServiceResponse(boolean success, String tag, String method, String response) {
		if (!success) {
			if (!G.retriedAfterSslError && response != null && response.contains("SSL handshake aborted")) {
				G.retriedAfterSslError = true;
				loadShopInfo();
				return false;
			}
			if (!G.retriedWithHttps && !G.wsUrl.contains("https://")) {
				G.retriedWithHttps = true;
				loadShopInfo();
				return false;
			}
			if (!G.retriedWithoutWww && G.wsUrl.contains("://www.")) {
				G.retriedWithoutWww = true;
				loadShopInfo();
				return false;
			}
			if (!G.retriedWithWww && !G.wsUrl.contains("://www.")) {
				G.retriedWithWww = true;
				loadShopInfo();
				return false;
			}
			// When the retries are used up and G.wsUrl no longer matches the manifest URL, all
			// four flags are cleared and G.wsUrl is restored, so the next Retry starts the chain
			// again from the manifest address.
			if (!ToolsCore.isNullOrEmpty(wsUrl) && !wsUrl.equals(G.wsUrl)) {
				G.retriedAfterSslError = G.retriedWithHttps = G.retriedWithoutWww = G.retriedWithWww = false;
				G.wsUrl = wsUrl;
				showError();
				return false;
			}
			showError();
			return false;
		}
		handleShopInfoResponse(response);
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		setupViews();
		setFullScreen();
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle b = ai.metaData;
			G.appId = b.getString("app_id");
			G.wsUrl = b.getString("ws_url");
			G.wsKey = b.getString("ws_key");
			G.initWebService();
			wsUrl = b.getString("ws_url");
		
			int scaleType = b.getInt("splash_scale_type", 0);
			// 1 selects center-crop, 2 stretches the image to fill, and 0 or any other value fits
			// it centered.
			switch (scaleType) {
				default:
					splashImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					break;
				case 1:
					splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					break;
				case 2:
					splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
					break;
			}
			String splashColor = "#" + getMetaString(b, "splash_color");
			splashContainer.setBackgroundColor(ToolsCore.fromHtml(splashColor));
			String progressBarColor = "#" + getMetaString(b, "progress_bar_color");
			// The tint is applied only when the "#"-prefixed value passes isHtmlColor; otherwise
			// the spinner keeps its default color.
			if (ToolsCore.isHtmlColor(progressBarColor))
				progressBar.getIndeterminateDrawable().setColorFilter(ToolsCore.fromHtml(progressBarColor),
						PorterDuff.Mode.SRC_IN);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Runs even when the meta-data lookup failed, in which case the request uses whatever web
		// service settings G already holds.
		loadShopInfo();
	}
}
