/*
 * Builds the About dialog by inflating a layout under the AboutDialog theme, filling its text
 * views from format-string resources, setting the visibility of the other views, and wrapping the
 * result in an AlertDialog. Every view lookup is null-checked, so a layout that lacks an id skips
 * that step instead of failing. The app version comes from the package manager through
 * getAppVersion, and every other inserted value is a fixed literal. The caller gets the dialog
 * back unshown.
 */
package com.ixvoro.arro04;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Factory that creates the About dialog.
 */
final class AboutDialogFactory {

    /**
     * Creates the About AlertDialog with app version, developer info,
     * build version and copyright; the Andromo, custom text and analytics
     * notice views are hidden.
     */
    static AlertDialog createAboutDialog(Context context) {
        // The app name fills the title string's placeholder, so that resource must accept one
        // format argument.
        String title = context.getString(R.string.about_dialog_title,
                context.getString(R.string.app_name));
        // The same themed context inflates the layout and builds the dialog, so both pick up the
        // AboutDialog style.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);

        // No parent is given here; the view is attached later through setView on the builder.
        View aboutView = View.inflate(themedContext, R.layout.about_dialog, null);

        TextView appVersion = (TextView) aboutView.findViewById(R.id.app_version);
        if (appVersion != null) {
            String versionString = getAppVersion(context);
            // Html.fromHtml renders any markup in the formatted string, and an empty version from
            // a failed lookup still produces the surrounding text.
            appVersion.setText(Html.fromHtml(
                    context.getString(R.string.about_dialog_app_version, versionString)));
        }

        // Developer view
        TextView developerView = (TextView) aboutView.findViewById(R.id.app_developer);
        if (developerView != null) {
            // The name is wrapped in bold tags before formatting, and the view is made visible
            // explicitly after its text is set.
            developerView.setText(Html.fromHtml(
                    context.getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            developerView.setVisibility(View.VISIBLE);
        }

        // Build version view
        TextView buildVersion = (TextView) aboutView.findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(context.getString(
                    R.string.about_dialog_build_version, "4.6.2/336"));
        }

        // Copyright view
        TextView copyright = (TextView) aboutView.findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(context.getString(
                    R.string.about_dialog_copyright, "2016"));
        }

        // Separator view
        View separator = aboutView.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // About Andromo views are hidden
        View aboutAndromo = aboutView.findViewById(R.id.about_andromo);
        // These views are set to GONE rather than INVISIBLE, so they take no space in the layout.
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = aboutView.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = aboutView.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        // Custom text view is hidden
        TextView customText = (TextView) aboutView.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        // Analytics helper
        AnalyticsHelper.initialize();

        // Analytics notice view
        View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(themedContext)
                .setTitle(title)
                .setView(aboutView)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Returns the app's version name, or empty string if not available.
     */
    private static String getAppVersion(Context context) {
        // The value starts empty, so a NameNotFoundException falls through and the method returns
        // an empty string.
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return version;
    }

}
