/*
 * Forwards navigation, title, progress, tab, drawer and file requests from a fragment to its host
 * activity, casting the host to BaseActionBarActivity or MainActivity. UI changes go through
 * runOnUiThread, which drops the runnable when the fragment has no activity or is not added, and
 * each runnable checks the activity again before using it. onAttach stores the application and
 * context, and onActivityCreated fetches the analytics tracker and marks the fragment initialised.
 * Watermarks from showWatermark are dismissed on each pause, and openFileWeb is exposed to
 * JavaScript as a way into openFile.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.interfaces.ControlFragmentInterface;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.ui.ScreenWatermark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements ControlFragmentInterface {
    /**
     * Context given to onAttach; null until then.
     */
    public Context _currentContext;
    /**
     * Set in onAttach; goToLanding and onActivityCreated read it, so both need the fragment
     * attached first.
     */
    public SchooLinkApplication application;
    public Tracker tracker;
    /**
     * Becomes true in onActivityCreated only if the fragment is still added at that point.
     */
    public boolean _isInitialised = false;
    /**
     * Overlays created by showWatermark; onPause dismisses and clears them, so each showWatermark
     * after a pause starts from an empty list.
     */
    public ArrayList<ScreenWatermark> watermarks = new ArrayList<>();

    public void addFragment(Fragment fragment) {
        if (this.getActivity() != null) {
            ((BaseActionBarActivity) this.getActivity()).addContent((Fragment) fragment);
        }

    }

    public void checkBackButtonState() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the runnable runs later, by which time the fragment may
                // have detached.
                if (BaseFragment.this.getActivity() != null) {
                    ((BaseActionBarActivity) BaseFragment.this.getActivity()).checkBackButtonState();
                }

            }
        });
    }

    public void disableSlidingMenu() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseFragment.this.getActivity() != null) {
                    ((BaseActionBarActivity) BaseFragment.this.getActivity()).disableDrawer();
                }

            }
        });
    }

    /**
     * Requires MainActivity as the host, since the cast throws ClassCastException under any other
     * activity; permission and queueing follow BaseActivity.downloadFile.
     */
    public void downloadFile(String fileURL, String outputFileName) {
        if (this.getActivity() != null) {
            ((MainActivity) this.getActivity()).downloadFile(fileURL, outputFileName);
        }

    }

    public void enableSlidingMenu() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseFragment.this.getActivity() != null) {
                    ((BaseActionBarActivity) BaseFragment.this.getActivity()).enableDrawer();
                }

            }
        });
    }

    /**
     * Requires an attached fragment, since getActivity is not null-checked here.
     */
    public ActionBar getActionBar() {
        return ((BaseActionBarActivity) this.getActivity()).getSupportActionBar();
    }

    /**
     * Uses the host's main fragment when the customer's default landing page setting is on, and
     * otherwise a new AppMenuFragment.
     */
    public void goToLanding() {
        if (this.application.getCustomer().isDefaultLandingPage()) {
            this.switchFragment(((BaseActionBarActivity) this.getActivity()).getMainFragment());
        } else {
            this.switchFragment(new AppMenuFragment());
        }

    }

    public void hideBackButton() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseFragment.this.getActivity() != null) {
                    ((BaseActionBarActivity) BaseFragment.this.getActivity()).hideBackButton();
                }

            }
        });
    }

    public void hideProgress() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseFragment.this.getActivity() != null) {
                    ((BaseActionBarActivity) BaseFragment.this.getActivity()).hideProgress();
                }

            }
        });
    }

    public void hideTab() {
        if (this.getActivity() != null) {
            ((BaseActionBarActivity) this.getActivity()).hideTab();
        }

    }

    public boolean isInitialised() {
        return this._isInitialised;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment removed before its activity finished creating stays uninitialised and gets no
        // tracker.
        if (!this.isAdded()) {
            return;
        }
        this.tracker = this.application.getTracker();
        this._isInitialised = true;
    }

    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.application = (SchooLinkApplication) this.getActivity().getApplication();
        this._currentContext = activity;
    }

    public void onPause() {
        super.onPause();

        for (ScreenWatermark watermark : this.watermarks) {
            watermark.dismiss();
        }

        // Clearing after dismissal stops dismissed overlays from being dismissed again on the next
        // pause.
        this.watermarks.clear();
    }

    public void onResume() {
        super.onResume();
    }

    public void openFile(String fileURL, String outputFileName) {
        if (this.getActivity() != null) {
            ((MainActivity) this.getActivity()).openFile(fileURL, outputFileName, false);
        }
    }

    /**
     * JSON from a WebView bridge must be a JSONObject with string fields url and fileName; any
     * failure, such as a wrong type or a missing key, is only logged, and the method always
     * returns null.
     */
    @JavascriptInterface
    public Object openFileWeb(Object json) {
        try {
            JSONObject data = (JSONObject) json;
            String fileUrl = data.getString("url");
            String fileName = data.getString("fileName");

            this.openFile(fileUrl, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }


    public void popFragment() {
        if (this.getActivity() != null) {
            ((BaseActionBarActivity) this.getActivity()).popContent();
        }

    }

    @Override
    public void pushFragment(Fragment fragment) {
        if (this.getActivity() != null) {
            ((BaseActionBarActivity) this.getActivity()).pushContent((Fragment) fragment);
        }

    }

    /**
     * Activity.runOnUiThread runs the runnable at once when already on the main thread and
     * otherwise posts it.
     */
    public void runOnUiThread(Runnable runnable) {
        if (this.getActivity() != null && this.isAdded()) {
            this.getActivity().runOnUiThread(runnable);
        }

    }

    public void setSubTitle(final String title) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseFragment.this.getActivity() != null) {
                    ((BaseActionBarActivity) BaseFragment.this.getActivity()).setSubTitle(title);
                }

            }
        });
    }

    public void setTitle(final String title) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseFragment.this.getActivity() != null) {
                    BaseFragment.this.getActivity().setTitle(title);
                }

            }
        });
    }

    public void showBackButton() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseFragment.this.getActivity() != null) {
                    ((BaseActionBarActivity) BaseFragment.this.getActivity()).showBackButton();
                }

            }
        });
    }

    /**
     * Passes false through unchanged to the host's showProgress.
     */
    public void showProgress() {
        this.showProgress(false);
    }

    public void showTab(int tabIndex) {
        if (this.getActivity() != null) {
            ((BaseActionBarActivity) this.getActivity()).showTab(tabIndex);
        }

    }

    /**
     * Shows the overlay only when the app setting enables it, a default user exists and item is a
     * whole entry of the comma-separated watermarkLocation, e.g. "news,form" matches "form" but
     * not "for", and "news, form" would not match "form" because entries are not trimmed.
     */
    public void showWatermark(String item) {
        if (AppSetting.defaultSetting().showWatermarkInApp) {
            AppUser user = AppUser.getDefaultUser();
            if (user == null) {
                return;
            }

            String watermarkText = user.username.toUpperCase();
            List<String> list = Arrays.asList(AppSetting.defaultSetting().watermarkLocation.split(","));
            if (list.contains(item)) {
                // stack five rows of the user name down the screen
                for (int i = 0; i < 5; ++i) {
                    ScreenWatermark watermark = new ScreenWatermark(this.getActivity(), null, R.style.OverlayMessageDefaultStyle);
                    // Rows sit at 0.25, 0.40, 0.55, 0.70 and 0.85 of the height (0.25 + i × 0.15
                    // for i from 0 to 4).
                    watermark.setVerticalPosition(0.25F + (float) i * 0.15F);
                    // Alpha 40 out of 255 keeps the grey text faint.
                    watermark.textColor = Color.argb(40, 128, 128, 128);
                    watermark.textSize = 22;
                    // Each row repeats the upper-cased user name five times, separated by spaces.
                    watermark.text = watermarkText + " " + watermarkText + " " + watermarkText + " " + watermarkText + " " + watermarkText;
                    watermark.gravity = 49;
                    watermark.rotation = 30.0F;
                    this.watermarks.add(watermark);
                    watermark.show();
                }
            }
        }

    }

    public void switchFragment(Fragment fragment) {
        if (this.getActivity() != null) {
            ((BaseActionBarActivity) this.getActivity()).switchContent((Fragment) fragment);
        }

    }

    /**
     * False when detached; otherwise MainActivity decides.
     */
    public boolean tabsEnabledForCustomer() {
        return this.getActivity() != null && ((MainActivity) this.getActivity()).tabsEnabledForCustomer();
    }


    /**
     * resid is resolved with getString inside the runnable, so the lookup happens only while
     * attached.
     */
    public void setSubTitle(int resid) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (BaseFragment.this.getActivity() != null) {
                    ((BaseActionBarActivity) BaseFragment.this.getActivity()).setSubTitle(BaseFragment.this.getString(resid));
                }

            }
        });
    }

    /**
     * Same as setSubTitle(int): the string is resolved on the UI thread, only while attached.
     */
    public void setTitle(int resid) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (BaseFragment.this.getActivity() != null) {
                    BaseFragment.this.getActivity().setTitle(BaseFragment.this.getString(resid));
                }

            }
        });
    }

    public void showProgress(boolean uiThread) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseFragment.this.getActivity() != null) {
                    ((BaseActionBarActivity) BaseFragment.this.getActivity()).showProgress(uiThread);
                }

            }
        });
    }

    /**
     * forceDownload true sends even PDF links to the cache download and external viewer instead of
     * the in-app viewer.
     */
    public void openFile(String fileURL, String outputFileName, boolean forceDownload) {
        if (this.getActivity() != null) {
            ((MainActivity) this.getActivity()).openFile(fileURL, outputFileName, forceDownload);
        }

    }

    /**
     * Passes -1 as the tab index, and the host's showTab decides what that selects.
     */
    public void showTab() {
        if (this.getActivity() != null) {
            ((BaseActionBarActivity) this.getActivity()).showTab(-1);
        }

    }
}
