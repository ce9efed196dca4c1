/*
 * Update prompt built entirely from shopInfo.data.version_info: the app icon, a heading, an
 * optional underlined link that opens the change log, an accept button that opens the download
 * URL, and an optional reject button. Rejecting either closes this screen or goes on to the
 * welcome, login or main screen, in the same order of priority the splash screen uses. setupViews
 * reads version_info throughout, so it must be non-null when this activity is created.
 */
package ir.torravel.prestashop.Activities;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.LauncherActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class UpdateActivity extends LauncherActivity {
	CustomButton acceptButton;
	CustomButton rejectButton;
	TextView primaryTitleView;
	TextView secondaryTitleView;
	
	private void onRejectClicked(View v) {
		// neutral_reject 1 only closes this screen; any other value continues the flow as if no
		// update had been offered.
		if (shopInfo.data.version_info.neutral_reject == 1)
			finish();
		else if (shopInfo.data.welcome_active == 1)
			gotoWelcome();
		else if (shopInfo.data.force_login == 1)
			gotoLogin();
		else gotoMain();
	}
	
	private void loadAppIcon(ImageView image) {
		try {
			// Looks up the icon by the package name in G.appId, and hides the image if that
			// package is not found.
			Drawable d = getPackageManager().getApplicationIcon(G.appId);
			image.setImageDrawable(d);
		} catch (PackageManager.NameNotFoundException e) {
			image.setVisibility(View.GONE);
		}
	}
	
	private void onAcceptClicked(View view) {
		openDownloadLink();
	}
	
	private void onSecondaryTitleClicked(View view) {
		showChangeLog();
	}
	
	private void setupViews() {
		loadAppIcon(findViewById(R.id.updateLogo));
		
		primaryTitleView = findViewById(R.id.updatePrimaryTitle);
		HomeLayoutRenderer.setHeadingText(primaryTitleView, shopInfo.data.version_info.primary_title);
		
		secondaryTitleView = findViewById(R.id.updateSecondaryTitle);
		// The link appears only when there is a change log to open; its text comes from
		// secondary_title and is underlined along its whole length.
		if (ToolsCore.isNullOrEmpty(shopInfo.data.version_info.change_log))
			secondaryTitleView.setVisibility(View.GONE);
		else {
			HomeLayoutRenderer.applyDefaultTextColor(secondaryTitleView);
			SpannableString content = new SpannableString(shopInfo.data.version_info.secondary_title);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			secondaryTitleView.setText(content);
			secondaryTitleView.setOnClickListener(view -> onSecondaryTitleClicked(view));
		}
		
		acceptButton = findViewById(R.id.updateButtonAccept);
		acceptButton.setTexts(shopInfo.data.version_info.accept_text, "\ue804");
		acceptButton.setBackground(HomeLayoutRenderer.buildBackground(shopInfo.data.version_info.accept_bg));
		acceptButton.setTextColor(ToolsCore.fromHtml(shopInfo.data.version_info.accept_fg));
		acceptButton.setOnClickListener(view -> onAcceptClicked(view));
		// Only 1 to 4 extra lines are honoured, giving a minimum of 2 to 5 lines; 0, negative and
		// larger values leave the button's default height.
		if (shopInfo.data.version_info.accept_extra_ines > 0 && shopInfo.data.version_info.accept_extra_ines < 5)
			acceptButton.setMinLines(shopInfo.data.version_info.accept_extra_ines + 1);
		
		rejectButton = findViewById(R.id.updateButtonReject);
		// force 1 hides the reject button, so the download link is the only way forward.
		if (shopInfo.data.version_info.force == 1)
			rejectButton.setVisibility(View.GONE);
		else {
			rejectButton.setText(shopInfo.data.version_info.reject_text);
			rejectButton.setBackground(HomeLayoutRenderer.buildBackground(shopInfo.data.version_info.reject_bg));
			rejectButton.setTextColor(ToolsCore.fromHtml(shopInfo.data.version_info.reject_fg));
			rejectButton.setOnClickListener(v -> onRejectClicked(v));
			if (shopInfo.data.version_info.reject_extra_ines > 0 && shopInfo.data.version_info.reject_extra_ines < 5)
				rejectButton.setMinLines(shopInfo.data.version_info.reject_extra_ines + 1);
		}
	}
	
	private void showChangeLog() {
		ToolsCore.showDialogOk(this, shopInfo.data.version_info.change_log);
	}
	
	private void openDownloadLink() {
		ToolsCore.openLink(this, shopInfo.data.version_info.download_url, 0, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeLayoutRenderer.applyLayoutDirection(this);
		HomeLayoutRenderer.applyThemeColors(this);
		setContentView(R.layout.activity_update);
		setupViews();
	}
}
