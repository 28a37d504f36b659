/*
 * Sets up the application at process start and holds state that outlives single screens.
 * attachBaseContext installs MultiDex and crash reporting. onCreate then initialises Joda-Time,
 * the ActiveAndroid database, the two HTTP clients, a single-thread scheduler, the shared image
 * loader and EmojiCompat. Lazily built objects (customer, analytics tracker) and two elapsed-time
 * throttles (clicks, home menu refresh) live on the instance for the rest of the app to share.
 * onTerminate releases the scheduler and the database.
 */
package hk.ralteto.schoolinkdev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import androidx.core.provider.FontRequest;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.danlew.android.joda.JodaTimeAndroid;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class SchooLinkApplication extends MultiDexApplication {    
    /**
     * Single-thread scheduler created in onCreate and shut down in onTerminate.
     */
    public ScheduledExecutorService scheduler;

    public CustomerInfo customer = null;
    
    public Tracker analyticsTracker;    
    
    /**
     * Images are cached in memory and on disk, and EXIF orientation is honoured. Only one size of
     * each image is kept in memory. Disk files are named by an MD5 hash. LIFO order loads the most
     * recently requested images first, which suits scrolling lists.
     */
    public static void initImageLoader(Context context) {
        // Display options and loader configuration of the shared image loader
        DisplayImageOptions.Builder displayOption = new DisplayImageOptions.Builder();
        displayOption.cacheInMemory(true);
        displayOption.cacheOnDisk(true);
        displayOption.considerExifParams(true);

        DisplayImageOptions options = displayOption.build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.defaultDisplayImageOptions(options);
        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Lazily loads the default customer on first call and reuses it afterwards. onTerminate sets
     * it back to null.
     */
    public CustomerInfo getCustomer() {
        if (customer == null) {
            customer = CustomerInfo.getDefaultCustomer(this);
        }
        return customer;
    }

    @Override
    public void attachBaseContext(Context base) {
        // MultiDex is installed before anything else here, so classes in secondary dex files can
        // load during the rest of startup.
        MultiDex.install(base);
        super.attachBaseContext(base);

        // Send crash reports to the report server
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder();
        builder.withBuildConfigClass(BuildConfig.class)
                .withReportFormat(StringFormat.JSON);
        // Reports are sent as JSON by HTTP PUT with a 5 s connect timeout and a 20 s socket
        // timeout. Reports that time out are not dropped.
        builder.withPluginConfigurations(new HttpSenderConfigurationBuilder()
                .withUri("https://reports.example:5984/acra-app/_design/acra-storage/_update/report")
                .withBasicAuthLogin("YOUR_ACRA_LOGIN")
                .withBasicAuthPassword("YOUR_ACRA_PASSWORD")
                .withHttpMethod(HttpSender.Method.PUT)
                .withConnectionTimeout(5000)
                .withSocketTimeout(20000)
                .withDropReportsOnTimeout(false)
                .withEnabled(true).build());
        ACRA.init(this, builder);
    }
    
    /**
     * synchronized means callers on different threads all get the single tracker built from
     * R.xml.global_tracker.
     */
    synchronized public Tracker getTracker() {
    	if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analyticsTracker = analytics.newTracker(R.xml.global_tracker);
    	}
    	return analyticsTracker;
    	
    }
    
    /**
     * Elapsed-realtime of the last accepted click and of the last home menu refresh; -1 means
     * none yet.
     */
    public long lastClickTime = -1;
    public long appMenuRefreshTime = -1;

    /**
     * Accepts one click per second, so a double tap does not open the same screen twice.
     */
    public boolean canHandleClick() {
        // elapsedRealtime is not affected by changes to the wall clock. Example: a click at 5000
        // ms is accepted, one at 5600 ms is rejected (600 < 1000), and one at 6000 ms is accepted.
        // Rejected clicks do not move lastClickTime.
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * True at most once every ten minutes, so the home menu items are fetched again only now and
     * then while the menu is shown.
     */
    public boolean shouldRefreshAppMenu() {
        long now = SystemClock.elapsedRealtime();
        // The window is 10 * 60 * 1000 = 600000 ms. The first call is always true because the time
        // starts at -1. A call 300000 ms after an accepted one returns false.
        if (appMenuRefreshTime >= 0 && now - appMenuRefreshTime < 10 * 60 * 1000) {
            return false;
        }
        appMenuRefreshTime = now;
        return true;
    }

    /*
     * Checks whether a network connection is available or being established
     */
    public boolean isNetworkAvailable() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	// getActiveNetworkInfo returns null when there is no active network, which gives false.
    	return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
	}
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Setup Joda-Time
        JodaTimeAndroid.init(this);

        // Create the Database
        Configuration config = DatabaseManager.createConfiguration(this);
        ActiveAndroid.initialize(config);

        // Load HTTP Client configuration
        APIHttpClient.getInstance().loadConfig(this);
        
        // Load RestClient configuration
        RestClient.getRestInstance().loadConfig(this);

        // Create the scheduler
        scheduler = Executors.newSingleThreadScheduledExecutor();
        
        // Init Image Loader
        initImageLoader(getApplicationContext());

        // Requests the color emoji font from the Google Play services font provider. The
        // certificate array identifies that provider.
        FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs);

        // setReplaceAll(true) makes EmojiCompat draw every emoji with this font, not only the ones
        // the system font lacks.
        EmojiCompat.Config config1 = new FontRequestEmojiCompatConfig(getApplicationContext(), fontRequest)
                .setReplaceAll(true);
        EmojiCompat.init(config1);

    }
    
    @Override
    public void onTerminate() {
    	super.onTerminate();
    	
    	// Clearing customer makes a later getCustomer load it again.
    	customer = null;

        // Shutdown the scheduler
        scheduler.shutdown();

    	ActiveAndroid.dispose();
    }
}
