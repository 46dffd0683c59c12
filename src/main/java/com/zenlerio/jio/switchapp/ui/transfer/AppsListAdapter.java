/*
 * Binds each JioAppObject in the fragment's app list to a recycled row and draws that row's
 * controls from the app's integer state. getView first resets every control to a hidden default. A
 * switch on the state then shows the checkbox, progress bars, cancel icon, or the install, offer
 * or retry button. Each control's tag holds the row position, which the click listener classes
 * read back through getItem before changing the app's state and calling the fragment. Icons come
 * from the app's own bitmap or are loaded by URL through the shared image loader. Category header
 * rows get a select or deselect button backed by the selectedCategories bitset.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

class AppsListAdapter extends ArrayAdapter<JioAppObject> {

    /**
     * Owning fragment: it supplies the activity, resources, connection flags, the apps list and
     * the listener that the click handlers call.
     */
    final AppsListFragment fragment;
    /**
     * One bit per category id that is marked fully selected. The select/deselect and checkbox
     * listeners set and clear it, and bindSelectControls reads it to pick the button label.
     * Callers guard negative ids because BitSet rejects negative indexes.
     */
    final BitSet selectedCategories = new BitSet();

    /**
     * The list becomes ArrayAdapter's backing data; resource 0 is passed because getView inflates
     * the rows itself.
     */
    public AppsListAdapter(final AppsListFragment f, final ArrayList<JioAppObject> list) {
        super(f.getActivity(), 0, list);
        fragment = f;
        selectedCategories.clear();
    }

    /**
     * With a recycled convertView, the holder and listeners from that row's first inflation are
     * reused, so only the binding below runs.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        JioAppObject appObject = getItem(position);

        final int currState = appObject.getState();
        // Child views are looked up and click listeners attached only once per inflated row; the
        // holder stored in the view tag carries them to later calls.
        if (view == null) {
            view = fragment.getActivity().getLayoutInflater().inflate(R.layout.apps_list_row, parent, false);
            final ViewHolder holder = new ViewHolder(fragment);
            holder.categoryName = fragment.uiHelper.asTextView(view.findViewById(R.id.categoryName), TextFormatter.robotoRegular);
            holder.categoryName.setVisibility(View.GONE);
            holder.selectButton = fragment.uiHelper.asButton(view.findViewById(R.id.selectAction), TextFormatter.robotoRegular);
            holder.selectButton.setVisibility(View.GONE);
            holder.selectButton.setOnClickListener(selectClickListener());
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.cancelIcon = (ImageView) view.findViewById(R.id.icon_cancel);
            holder.cancelIcon.setOnClickListener(cancelClickListener());
            holder.appName = fragment.uiHelper.asTextView(view.findViewById(R.id.appName), TextFormatter.robotoRegular);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            holder.appDownloadStatus = (TextView) view.findViewById(R.id.appDownloadStatus);
            holder.offerTitle = fragment.uiHelper.asTextView(view.findViewById(R.id.offerTitle), TextFormatter.robotoRegular);
            holder.installButton = fragment.uiHelper.asButton(view.findViewById(R.id.installButton), TextFormatter.robotoRegular);
            holder.installButton.setOnClickListener(installClickListener());
            holder.retryButton = fragment.uiHelper.asButton(view.findViewById(R.id.retryButton), TextFormatter.robotoRegular);
            holder.retryButton.setOnClickListener(retryClickListener());
            holder.installCheckbox = (CheckBox) view.findViewById(R.id.installCheckbox);
            holder.installCheckbox.setOnClickListener(checkBoxClickListener());
            holder.offerButton = fragment.uiHelper.asButton(view.findViewById(R.id.offerButton), TextFormatter.robotoRegular);
            holder.offerButton.setOnClickListener(offerClickListener());
            holder.downloadingProgressBar = (ProgressBar) view.findViewById(R.id.downloadingProgressBar);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        bindIcon(holder, appObject);
        bindSelectControls(holder, appObject, position);

        holder.appName.setText(appObject.getAppName());
        holder.appName.setSelected(true);
        // By DEFAULT, progress bar is not visible.
        holder.progressBar.setVisibility(View.GONE);
        holder.downloadingProgressBar.setVisibility(View.GONE);

        AppsListFragment.log.info("AppsListFragment", "APP LIST is there an offer for " + appObject.getAppName() + "? " + appObject.hasOffer());
        if (appObject.hasOffer()) {
            String appOfferTitle = appObject.getOffer().getShortDescription();
            AppsListFragment.log.info("AppsListFragment", "APP LIST appOfferTitle " + appOfferTitle);
            holder.offerTitle.setText(appOfferTitle);

            holder.offerTitle.setVisibility(View.VISIBLE);
        } else {
            holder.offerTitle.setVisibility(View.GONE);
        }

        // Every control is reset because a recycled row keeps whatever the previous app left
        // visible or checked. Each tag is set to the current position so a click resolves this
        // row's app, not an earlier one.
        holder.installButton.setTag(position);
        holder.installButton.setVisibility(View.INVISIBLE);

        holder.cancelIcon.setTag(position);
        holder.cancelIcon.setVisibility(View.INVISIBLE);

        holder.retryButton.setTag(position);
        holder.retryButton.setVisibility(View.INVISIBLE);

        holder.installCheckbox.setTag(position);
        holder.installCheckbox.setChecked(false);
        holder.installCheckbox.setVisibility(View.INVISIBLE);
        // Mandatory apps get a disabled checkbox whatever their state; the default branch can also
        // disable it while downloading.
        holder.installCheckbox.setEnabled(!appObject.isMandatory());

        holder.offerButton.setTag(position);
        holder.offerButton.setVisibility(View.INVISIBLE);

        // States not listed here, such as 0 from CheckBoxClickListener or -1 from
        // SelectClickListener, fall into default.
        switch (currState) {
            case 1:
                // State 1 shows a checked checkbox, hidden while the shared downloading flag is
                // set.
                holder.installCheckbox.setVisibility(AppsListFragment.downloading ? View.INVISIBLE : View.VISIBLE);
                holder.installCheckbox.setChecked(true);
                holder.appDownloadStatus.setText("");
                break;
            case 2:
                // State 2, set by RetryClickListener, shows an empty progress bar with the waiting
                // label and no cancel icon.
                holder.progressBar.setProgress(0);
                holder.appDownloadStatus.setText(R.string.appWaiting);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.installCheckbox.setVisibility(View.INVISIBLE);
                holder.cancelIcon.setVisibility(View.GONE);
                break;
            case 3:
                holder.installCheckbox.setVisibility(View.INVISIBLE);
                holder.cancelIcon.setVisibility(View.VISIBLE);
                holder.cancelIcon.setTag(position);
                holder.appDownloadStatus.setText(R.string.appDownloading);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.cancelIcon.setVisibility(View.VISIBLE);
                holder.cancelIcon.setBackgroundResource(R.drawable.ic_stop);
                // State 3 shows the stop icon and download progress. The bar is updated only when
                // the shared currentProgress is above zero; otherwise it keeps the value it
                // already had.
                if (AppsListFragment.currentProgress > 0) {
                    holder.progressBar.setProgress(AppsListFragment.currentProgress);
                }
                holder.downloadingProgressBar.setVisibility(View.VISIBLE);
                break;
            case 4:
            case 5:
                AppsListFragment.log.debug("AppsListFragment", "APP INSTALL app " + appObject.getAppName() + " downloaded/installing. Offer available? " + appObject.hasOffer());
                // States 4 and 5 (5 is set by AppInstallClickListener) show an enabled install
                // button.
                holder.installButton.setVisibility(View.VISIBLE);
                // Install Button should be "Install to Redeem"
                // If the app has an Offer.
                final int install_button_label_id = appObject.hasOffer() ? R.string.app_install_to_redeem_button : R.string.app_install_button;
                holder.installButton.setText(fragment.getResources().getString(install_button_label_id));
                holder.installButton.setEnabled(true);
                holder.appDownloadStatus.setText("");
                holder.cancelIcon.setVisibility(View.GONE);
                break;
            case 6:
                holder.cancelIcon.setVisibility(View.GONE);
                // NO break here.
            case 7:
                // Both 6 and 7 show the offer button, labelled as an offer when the app has one
                // and as installed otherwise.
                holder.offerButton.setVisibility(View.VISIBLE);

                final int offer_button_label_id = appObject.hasOffer() ? R.string.app_offer_button : R.string.app_installed_label;
                holder.offerButton.setText(fragment.getResources().getString(offer_button_label_id));

                // Enabled only when the app has an offer, the fragment is connected and it is not
                // on the box network. For example, hasOffer true, connected true and onBoxNetwork
                // false gives enabled; flipping any one of them gives disabled.
                holder.offerButton.setEnabled(!appObject.hasOffer() || fragment.onBoxNetwork || !fragment.connected ? false : true);
                holder.appDownloadStatus.setText("");
                break;
            case 8:
                // State 8 shows an enabled retry button with no status text. State 9, set by
                // CancelClickListener, also shows a zeroed progress bar and the cancelled label.
                holder.retryButton.setEnabled(true);
                holder.retryButton.setVisibility(View.VISIBLE);
                holder.cancelIcon.setVisibility(View.GONE);
                holder.appDownloadStatus.setText("");
                break;
            case 9:
                holder.retryButton.setEnabled(true);
                holder.retryButton.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(0);
                holder.cancelIcon.setVisibility(View.GONE);
                holder.appDownloadStatus.setText(R.string.appCancelled);
                break;
            default:
                // The checkbox stays unchecked from the reset above; while downloading it is
                // disabled even for apps that are not mandatory.
                holder.installCheckbox.setVisibility(View.VISIBLE);
                holder.cancelIcon.setVisibility(View.GONE);
                if (AppsListFragment.downloading) {
                    AppsListFragment.log.warn("AppsListFragment", "downloading, disable checkbox");
                    holder.installCheckbox.setEnabled(false);
                }
                holder.appDownloadStatus.setText("");
                break;
        }

        return view;
    }

    /**
     * Each call builds a new listener object, but getView calls these only when inflating, so each
     * row keeps one listener per control.
     */
    private View.OnClickListener installClickListener() {
        return new AppInstallClickListener(this);
    }

    private View.OnClickListener offerClickListener() {
        return new OfferClickListener(this);
    }

    private View.OnClickListener checkBoxClickListener() {
        return new CheckBoxClickListener(this);
    }

    private View.OnClickListener retryClickListener() {
        return new RetryClickListener(this);
    }

    private View.OnClickListener selectClickListener() {
        return new SelectClickListener(this);
    }

    private View.OnClickListener cancelClickListener() {
        return new CancelClickListener(this);
    }

    //================================================================================
    // Icons
    //================================================================================

    /**
     * shows the app's icon bitmap if it has one, otherwise loads the icon from the box or the server
     */
    private void bindIcon(ViewHolder holder, final JioAppObject appObject) {
        final ImageView icon = holder.icon;
        final Bitmap bitmap = appObject.getIcon();
        // With no stored bitmap, the icon is fetched by URL; the base URL only matters for
        // resolving a relative logo path in loadIcon.
        if (bitmap == null) {
            URL source = null;
            String sourceString = null;
            try {
                // Base choice: connected on the box network gives the box URL, connected elsewhere
                // gives the server URL, and not connected gives the box URL. If building the URL
                // fails, source stays null and loadIcon resolves the logo path with no base.
                sourceString = fragment.connected ? (fragment.onBoxNetwork ? JioSwitchApplication.getBoxUrl() : JioSwitchApplication.getServerUrl()) : JioSwitchApplication.getBoxUrl();
                source = new URL(sourceString);
            } catch (Exception ignore) {
                AppsListFragment.log.warn("AppsListFragment", "problem creating URL from " + sourceString + ": " + ignore.toString());
            }

            loadIcon(holder, appObject, source, false);
        } else {
            // Clearing the tag and cancelling any pending load keep an earlier request for this
            // recycled ImageView from replacing the bitmap set here.
            icon.setTag(null);
            AppsListFragment.imageLoader.cancelDisplayTask(icon);
            icon.setImageBitmap(bitmap);
        }
    }

    /**
     * forces retrieval of the icon, from the server
     */
    final void bindIconForced(ViewHolder holder, final JioAppObject appObject) {
        URL source = null;
        String sourceString = null;
        try {
            sourceString = JioSwitchApplication.getServerUrl();
            source = new URL(sourceString);
        } catch (Exception ignore) {
            AppsListFragment.log.warn("AppsListFragment", "problem creating URL from " + sourceString + ": " + ignore.toString());
        }

        // Always uses the server URL. forced=true stops IconLoadingListener from calling this
        // method again if this load fails too.
        loadIcon(holder, appObject, source, true);
    }

    /**
     * loads the icon from the app's logo URL, resolved against the given base URL
     */
    public void loadIcon(ViewHolder holder, final JioAppObject appObject, final URL baseUrl, final boolean forced) {
        final ImageView icon = holder.icon;
        final String appUrlString = appObject.getLogoUrl();
        // A null or empty logo URL starts no load.
        if (appUrlString != null && appUrlString.length() > 0) {
            try {
                // new URL(base, spec) resolves a relative logo path against the base, and an
                // absolute logo URL ignores the base. With a null base, a relative path throws
                // MalformedURLException, which is only logged below.
                final URL absoluteURL = new URL(baseUrl, appUrlString);
                final String url = absoluteURL.toExternalForm();
                // The tag records which URL this ImageView now expects; IconLoadingListener
                // compares it with the finished URI to drop results meant for a row that has since
                // been reused.
                icon.setTag(url);
                AppsListFragment.imageLoader.displayImage(url, icon, new IconLoadingListener(this, forced, holder, appObject));
            } catch (Exception e) {
                AppsListFragment.log.warn("AppsListFragment", "getView() problem getting icon URL from " + (baseUrl != null ? baseUrl.toExternalForm() : "-") + " and " + appUrlString + ": " + e.toString());
            }
        }
    }

    //================================================================================
    // Selection controls
    //================================================================================

    private void bindSelectControls(ViewHolder holder, final JioAppObject appObject, final int position) {
        // the category name is shown on the first app of each category

        final int categoryId = appObject.getCategoryId();
        // True only on the app with sorting sequence 1 in a category other than 1, and never on
        // the transferred-apps list.
        final boolean shouldSelect = shouldShowSelect(position, appObject);
        // A negative category id cannot index the bitset, so it counts as not selected.
        final boolean allAppsSelected = categoryId < 0 ? false : selectedCategories.get(categoryId);

        if (shouldSelect) {
            // in addition to the categoryName being displayed,
            // a select/deselect button makes sense only when at least one app in the category
            // has not been downloaded yet

            holder.categoryName.setText(appObject.getCategoryName());
            holder.categoryName.setVisibility(View.VISIBLE);

            final boolean skip = allAppsDownloadedInCategory(categoryId);
            // skip category 1, while downloading, and when every app in the category is already downloaded
            if ((categoryId == 1) || fragment.downloading || skip) {
                holder.selectButton.setVisibility(View.GONE);
            } else {
                // SelectClickListener compares the button text against these two strings to choose
                // between select and deselect, so the label must be exactly one of them.
                if (allAppsSelected) {
                    // show the deselection button
                    holder.selectButton.setText(R.string.app_deselect_button);
                    // The position tag lets SelectClickListener find this header app and its
                    // category id.
                    holder.selectButton.setTag(position);
                } else {
                    // show the select button
                    holder.selectButton.setText(R.string.app_select_button);
                    holder.selectButton.setTag(position);
                }
                holder.selectButton.setVisibility(View.VISIBLE);
            }
        } else {
            holder.categoryName.setVisibility(View.GONE);
            holder.selectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Example: sequence 1 in category 3 on a list that is not the transferred one gets a header.
     * Sequence 2, category 1, or the transferred list gets none.
     */
    private boolean shouldShowSelect(final int position, final JioAppObject appObject) {
        final int appSortingSequence = appObject.getAppSortingSeq();
        final int categoryId = appObject.getCategoryId();
        final boolean shouldSelect = !fragment.transferredAppsList && (appSortingSequence == 1) && (categoryId != 1);
        return shouldSelect;
    }

    /**
     * True only when categoryId is non-negative and every app with that id is in state 1; a
     * category with no apps counts as all selected. For example, states 1,1 give true and 1,0 give
     * false. CheckBoxClickListener uses this to set the category bit.
     */
    final boolean allAppsSelectedInCategory(final int categoryId) {
        boolean allAppsSelected = false;
        if (categoryId >= 0) {
            allAppsSelected = true;
            // check all apps in the same category
            for (final JioAppObject app : fragment.apps) {
                if (app.getCategoryId() == categoryId && app.getState() != 1) {
                    allAppsSelected = false; // this app has not been selected
                }
            }
        }
        return allAppsSelected;
    }

    //================================================================================
    // Utilities
    //================================================================================

    private boolean allAppsDownloadedInCategory(final int categoryId) {
        // iterate all apps in the list to determine whether they all fit all the conditions

        boolean allAppsDownloaded = true;
        // Stops at the first app of the category below state 4, so only states 4 and up count as
        // downloaded. For example, states 4 and 7 give true, states 1 and 6 give false, and an
        // empty category gives true.
        final Iterator<JioAppObject> iter = fragment.apps.iterator();
        while (iter.hasNext()) {
            JioAppObject app = iter.next();
            if (app.getCategoryId() == categoryId &&
                    app.getState() < 4) {
                allAppsDownloaded = false;
                break;
            }
        }

        AppsListFragment.log.debug("AppsListFragment", "allAppsDownloadedInCategory(" + categoryId + ") ? " + allAppsDownloaded);
        return allAppsDownloaded;
    }

}
