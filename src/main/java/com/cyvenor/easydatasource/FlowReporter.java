/*
 * Wraps a native flow-reporting library behind Java methods that only reach the native side once
 * init has loaded it. Static methods set global options, add report parameters to URLs and manage
 * one shared report callback. Each instance holds a native reporter handle, created in the
 * constructor and released in finalize. Before a successful load, every method either does nothing
 * or returns a fixed fallback, so init must run before a reporter is constructed for that reporter
 * to get a handle.
 */
package com.cyvenor.easydatasource;

import android.util.Log;

public class FlowReporter {
    public static final int kVideoDefFast = 0;   //流畅
    public static final int kVideoDefSD = 1;     //标清
    public static final int kVideoDefHD = 2;     //高清
    public static final int kVideoDefFHD = 3;    //超清
    public static final int kVideoDefBD = 4;     //蓝光
    public static final int kReportModeBatch = 1;
    public static final int kReportModeSingle = 2;
    public static final int kInfoFromPlayer = 1;
    public static final int kInfoFromYunFan = 2;
    public static final int kProviderCDN = 1;
    public static final int kProviderP2P = 2;
    public static final int kProviderPCDN = 3;
    /**
     * Set only by init after a successful load. A failed load leaves it false, so a later init
     * call tries again.
     */
    private static boolean _loaded = false;
    private static final String TAG = "MGDS";
    /**
     * Stays -1 when the library was not loaded at construction; loading it afterwards does not
     * create a handle for this object.
     */
    private long _nativeReporter = -1;

    public FlowReporter(String vid, int def, String suuid) {
        if (_loaded)
            _nativeReporter = _createReporter(vid, def, suuid);
    }

    /**
     * Frees the native reporter when the object is garbage collected, calling native code only if
     * the library is loaded.
     */
    protected void finalize() throws Throwable {
        if (_loaded)
            this._destoryReporter(this._nativeReporter);
        super.finalize();
    }

    /**
     * Synchronized so concurrent callers load the library at most once. Once loaded it returns
     * true at once; a failure is logged and reported as false.
     */
    public static synchronized boolean init() {
        if (_loaded) {
            return _loaded;
        } else {
            try {
                System.loadLibrary("FlowReporter");
                _loaded = true;
                Log.d(TAG, "Load library success!");
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Could not load library! >" + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            return _loaded;
        }
    }

    public static boolean isInited() {
        return _loaded;
    }

    public static String getVersion() {
        if (!_loaded) {
            Log.e(TAG, "please call init first!!!");
            return "0.0.-404";
        } else {
            return _getVersion();
        }
    }

    public static void setGlobalConfig(String jsonCfg) {
        if (!_loaded) return;
        _setGlobalConfig(jsonCfg);
    }

    public static void enableHttpsReport(boolean enable) {
        if (!_loaded) return;
        _enableHttpsReport(enable);
    }

    public static String packSecondLayerUrl(String url, int reportMode) {
        if (!_loaded) {
            return urlAppendParamPair(url, genErrorTicket());
        } else {
            return _packSecondLayerUrl(url, reportMode);
        }
    }

    /**
     * Same fallback as packSecondLayerUrl when the library is not loaded.
     */
    public static String packThirdLayerUrl(String url, int reportMode) {
        if (!_loaded) {
            return urlAppendParamPair(url, genErrorTicket());
        } else {
            return _packThirdLayerUrl(url, reportMode);
        }
    }

    public static String getTsFlowTagWithUrl(String fakeUrl, int reportMode) {
        if (!_loaded) {
            return "unloaded_androidO9";
        } else {
            return _getTsFlowTagWithUrl(fakeUrl, reportMode);
        }
    }

    public void setVideoMetadata(int videoW, int videoH, String encodeInfo) {
        if (!_loaded) return;
        _setVideoMetadata(videoW, videoH, encodeInfo);
    }

    public void start(String originUrl) {
        if (!_loaded) return;
        _start(originUrl);
    }

    public void stop() {
        if (!_loaded) return;
        _stop();
    }

    public void forceTrigger() {
        if (!_loaded) return;
        _forceTrigger();
    }

    public void pushFlowInfo(String jsonInfo, int infoFrom, int provider) {
        if (!_loaded) return;
        _pushFlowInfo(jsonInfo, infoFrom, provider);
    }

    /**
     * Always starts with "crt=999". The package name has its dots replaced by underscores, and
     * cpid is left out when the name is null or empty.
     */
    private static String genErrorTicket() {
        StringBuilder tk = new StringBuilder();
        String appid = ContextUtils.getPackageName();
        tk.append("crt=999");
        if (null != appid && appid.length() > 0) {
            appid = appid.replace('.', '_');
            tk.append("&cpid=").append(appid);
        }
        return tk.toString();
    }

    /**
     * Uses "&" when the URL already has a "?", and "?" otherwise. An empty pair returns the URL
     * unchanged.
     */
    private static String urlAppendParamPair(String url, String paramPair) {
        if (paramPair.isEmpty()) {
            return url;
        }
        if (url.indexOf("?") != -1) {
            return url + "&" + paramPair;
        } else {
            return url + "?" + paramPair;
        }
    }

    private static native String _getVersion();

    private static native void _setGlobalConfig(String jsonCfg);

    private static native void _enableHttpsReport(boolean enable);

    private static native String _packSecondLayerUrl(String url, int reportMode);

    private static native String _packThirdLayerUrl(String url, int reportMode);

    private static native String _getTsFlowTagWithUrl(String fakeUrl, int reportMode);

    private native long _createReporter(String vid, int def, String suuid);

    private native void _destoryReporter(long reporter);

    private native void _setVideoMetadata(int videoW, int videoH, String encodeInfo);

    private native void _start(String originUrl);

    private native void _stop();

    private native void _forceTrigger();

    private native void _pushFlowInfo(String jsonInfo, int infoFrom, int provider);

    /**
     * Receives 1 when a callback is registered and 0 when it is cleared.
     */
    private static native void setReportInfo(int state);

    private static onReportCallBack reportCall = null;

    public static onReportCallBack getReportCallBack() {
        return reportCall;
    }

    /**
     * Loads the library on demand; if loading fails, nothing is stored or sent. Passing null sends
     * 0 to native code and leaves reportCall as it was.
     */
    public static void setReportCallBack(onReportCallBack reportCallBack) {
        if (!isInited()) {
            init();
        }
        if (!_loaded) return;
        if (reportCallBack == null) {
            setReportInfo(0);
        } else {
            reportCall = reportCallBack;
            setReportInfo(1);
        }
    }

    /**
     * Drops the report when no callback is registered or the data is null.
     */
    public static void sendReportInfo(String jsondata) {
        if (getReportCallBack() != null && jsondata != null) {
            getReportCallBack().onReportInfo(jsondata);
        }
    }

    public interface onReportCallBack {
        void onReportInfo(String info);
    }
}
