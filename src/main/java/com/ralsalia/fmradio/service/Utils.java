/*
 * Resolves device-specific settings and environment facts for the FM radio. Boolean and string
 * settings start from the app's own resources and can be replaced by a matching entry in an XML
 * defaults file at a fixed path, which getISDMString scans with a pull parser. Band limits and the
 * default frequency are chosen from the ro.ecid system property, with frequencies held as integer
 * kilohertz. Other helpers detect the chipset family, the locale's decimal separator, airplane
 * mode (itself gated by one of the overridable booleans) and installed packages, and ask to exempt
 * a package from battery optimization.
 */
package com.ralsalia.fmradio.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.ralsalia.fmradio.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {
    /**
     * Frequencies are in kilohertz, so 87500 becomes 87.5 once passed through formatFreqToDouble.
     */
    public static final int MIN_DEFAULT_OTNER_FREQUENCY = 87500;
    public static final int MAX_DEFAULT_OTNER_FREQUENCY = 108000;
    public static final int DEFAULT_OTNER_FREQUENCY = 87500;

    public static final int MIN_DEFAULT_JAPAN_FREQUENCY = 76000;
    public static final int MAX_DEFAULT_JAPAN_FREQUENCY = 108000;
    public static final int DEFAULT_JAPAN_FREQUENCY = 76000;

    public static final int JAPAN = 1;
    public static final int OTHER = 0;
    public static final int DOZE_MODE_CHECK = 0;

    /**
     * PATH plus FILE is the override file read by getBoolean and getString; when it does not
     * exist, the resource values are used unchanged.
     */
    private static final String PATH = "/custpack/plf/JrdFMRadio/";
    private static final String FILE = "isdm_JrdFMRadio_defaults.xml";
    private static final String TAG = "FMRadio.Utils";

    /**
     * Resource lookup runs before the try, so an unknown name makes getIdentifier return 0 and
     * getBoolean throw Resources.NotFoundException to the caller. An empty or missing override
     * keeps the resource value, and any override text other than "true" (ignoring case) parses to
     * false. Read or parse errors in the file are printed and the resource value is kept.
     */
    public static boolean getBoolean(Context mContext, String def_name) {
            Resources res = mContext.getResources();
            int id = res.getIdentifier(def_name, "bool", mContext.getPackageName());
            boolean result = mContext.getResources().getBoolean(id);

            try {
                String bool_frameworks = getISDMString(new File(PATH + FILE), def_name, "bool");
                if (!TextUtils.isEmpty(bool_frameworks)) {
                    result = Boolean.parseBoolean(bool_frameworks);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
    }

    /**
     * Same layering as getBoolean for string resources, except that any non-null override replaces
     * the resource value, including an element with empty text. Only XML and IO errors are caught
     * here.
     */
    public static String getString(Context mContext, String def_name) {
        Resources res = mContext.getResources();
        int id = res.getIdentifier(def_name, "string", mContext.getPackageName());
        String result = mContext.getResources().getString(id);

        try {
            String string_frameworks = getISDMString(new File(PATH + FILE), def_name, "string");
            if (string_frameworks != null) {
                result = string_frameworks;
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the text of the first start tag whose element name equals type and whose name
     * attribute equals name; for example, <bool name="x">true</bool> yields "true" for name "x"
     * and type "bool". Returns null when the file is absent or nothing matches. Try-with-resources
     * closes the stream even when parsing throws.
     */
    private static String getISDMString(File file, String name, String type)
            throws XmlPullParserException, IOException {
        String value = null;

        if(file != null && file.exists()) {

            try (InputStream inputStream = new FileInputStream(file)) {
                XmlPullParser xmlParser = Xml.newPullParser();
                xmlParser.setInput(inputStream, "utf-8");

                int evtType = xmlParser.getEventType();
                boolean query_end = false;

                // query_end stops the loop right after a match, so later duplicates of the same
                // name are ignored.
                while (evtType != XmlPullParser.END_DOCUMENT && !query_end) {
                    switch (evtType) {
                        case XmlPullParser.START_TAG:
                            String start_tag = xmlParser.getAttributeValue(null, "name");
                            String start_type = xmlParser.getName();

                            if (start_tag != null && type.equals(start_type) && start_tag.equals(name)) {
                                // nextText reads up to the matching end tag; an element holding
                                // child tags makes it throw XmlPullParserException, which
                                // propagates to the caller.
                                value = xmlParser.nextText();
                                query_end = true;
                            }
                            break;
                    }
                    evtType = xmlParser.next();
                }
            }
        }

        return value;
    }

    public static int getMaxFrequence(Context context) {
        // A missing ro.ecid reads as -1 and so takes the final branch.
        if (SystemProperties.getInt("ro.ecid", -1) == 10539 ) {
            return Utils.MAX_DEFAULT_JAPAN_FREQUENCY;
        } else if (SystemProperties.getInt("ro.ecid", -1) == 550) {
            return Utils.MAX_DEFAULT_JAPAN_FREQUENCY;
        } else {
            return Utils.MAX_DEFAULT_OTNER_FREQUENCY;
        }
    }

    public static int getMinFrequence(Context context) {
        // An ecid of 10539 or 550 selects the lower limit 76000; anything else, including a
        // missing property, gives 87500.
        if (SystemProperties.getInt("ro.ecid", -1) == 10539 ||SystemProperties.getInt("ro.ecid", -1) == 550 ) {
            return Utils.MIN_DEFAULT_JAPAN_FREQUENCY;
        } else {
            return Utils.MIN_DEFAULT_OTNER_FREQUENCY;
        }
    }

    //convert frequency from int format to double format
    public static double formatFreqToDouble(int freq) {
        // Building both BigDecimals from strings keeps the division exact, so 87500 divided by
        // 1000.0 gives 87.5. A divide without a scale can only throw for a non-terminating
        // quotient, and dividing by 1000 always terminates.
        BigDecimal kiloHertz = new BigDecimal(String.valueOf(freq));
        BigDecimal divisor = new BigDecimal(String.valueOf(1000.0));
        return kiloHertz.divide(divisor).doubleValue();
    }
    
   public static int getDefaultFreq( Context context) {
       // Uses the same ecid test as getMinFrequence, so the default equals the lower band limit:
       // 76000 or 87500.
       if (SystemProperties.getInt("ro.ecid", -1) == 10539 ||SystemProperties.getInt("ro.ecid", -1) == 550 ) {
            return Utils.DEFAULT_JAPAN_FREQUENCY;
        } else {
            return Utils.DEFAULT_OTNER_FREQUENCY;
        }
  
    }

    public static boolean isMTKPlatform() {
        boolean result = false;
        try {
            // Only a property value starting with "MT" counts. An unset property yields false, and
            // any exception is logged and also returns false.
            String cpu_name = SystemProperties.get("ro.mediatek.platform");
            if (cpu_name != null) {
                if (cpu_name.startsWith("MT")) {
                    result = true;
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e, "It's not MTK platform");
            return false;
        }
        return result;
    }

    public static boolean isQcomPlatform() {
        boolean result = false;
        try {
            // Loading the class by name is the whole probe. ClassNotFoundException returns false,
            // and linkage or other errors are printed and leave result false.
            Class<?> managerClass = Class.forName("qcom.fmradio.FmConfig");
            if (managerClass.getClass() != null) {
                result = true;
            }
        } catch (final ClassNotFoundException e) {
            LogUtils.e(TAG, e, "Can't find the class 'qcom.fmradio.FmConfig',maybe it's not Qcom platform.");
            return false;
        } catch (LinkageError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isSeparatorComma() {
        // Only a Russian-language default locale returns true; every other language returns false.
        String language = Locale.getDefault().getLanguage();
        return ("ru".equals(language));
    }

    /**
     * Returns true only when the exemption request activity was started. Below API level M, or
     * when the package is already exempt, nothing is started and false is returned; a missing
     * activity or any other exception also yields false.
     */
    public static boolean requestToDozeWhitelist(Context context, String packageName) {
        boolean result = false;
        try
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            Intent whitelistRequestIntent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if(powerManager.isIgnoringBatteryOptimizations(packageName))
                {
                    LogUtils.i(TAG,"The %s is on the device's power whitelist.",packageName);
                    result = false;
                }
                else
                {
                    whitelistRequestIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    whitelistRequestIntent.setData(Uri.parse("package:" + packageName));
                    try
                    {
                        context.startActivityForResult(null, whitelistRequestIntent, 0, null);
                        result = true;
                    }
                    catch (ActivityNotFoundException e)
                    {
                        LogUtils.e(TAG,e," Activity not find when requestToDozeWhitelist");
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean isPackageExist(Context context, String packageName) {
        try{
            // MATCH_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept
            // their data, so true does not prove the app is currently installed.
            context.getPackageManager().getApplicationInfo(packageName,PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return true;
        }catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, packageName + " is not installed");
            return false;
        }
    }
    
    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, meaning off. The log line records this raw value before
        // the override below is applied.
        boolean isAirMode = (Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0);
        LogUtils.i(TAG,"isAirMode,isAirplaneModeOn: %b",isAirMode);
        // When this overridable flag is true, the method reports false even with airplane mode on.
        if (Utils.getBoolean(context, "def_feature_fmradio_airplane_mode_on")){
            isAirMode = false;
        }
        return isAirMode;
    }
}
