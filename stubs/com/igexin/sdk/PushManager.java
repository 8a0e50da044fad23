// Stand-in for the Getui push SDK's com.igexin.sdk.PushManager (the Getui SDK is not served by any
// registry). State is kept in memory: no client id before initialize, a random one after; bound
// aliases; push on/off; tags set by setTag, whose result codes come from its own checks (the codes
// of GetuiDelegate's table: 0 ok, 20001 too many tags, 20002 too frequent, 20003 repeated tag,
// 20004 not initialized, 20006 empty tag).
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PushManager {
    private static final String TAG = "PushManager";
    private static final String VERSION = "standin-1.0";
    private static final int MAX_TAGS = 200;
    private static final long MIN_TAG_INTERVAL_MS = 1000;

    private static PushManager sInstance;

    private String mClientId = null;
    private boolean mPushOn = false;
    private final Set<String> mAliases = new HashSet<String>();
    private final List<String> mTags = new ArrayList<String>();
    private String mLastTagSn = null;
    private long mLastTagTime = 0;

    public static synchronized PushManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushManager();
        }
        return sInstance;
    }

    /**
     * Unlike Getui's SDK, whose client id comes later from its server, this stub makes one at once
     * from a random UUID and turns push on.
     */
    public synchronized void initialize(Context ctx, Class<?> userPushService) {
        if (mClientId == null) {
            mClientId = UUID.randomUUID().toString().replace("-", "");
            mPushOn = true;
        }
        Log.d(TAG, "initialize: service = " + userPushService.getName() + ", clientId = " + mClientId);
    }

    /**
     * Only logs: the class is not registered, so nothing is delivered to it, unlike Getui's SDK.
     */
    public synchronized void registerPushIntentService(Context ctx, Class<?> intentService) {
        Log.d(TAG, "registerPushIntentService: " + intentService.getName());
    }

    public synchronized boolean bindAlias(Context ctx, String alias) {
        if (mClientId == null || alias == null || alias.isEmpty()) {
            return false;
        }
        mAliases.add(alias);
        return true;
    }

    public synchronized boolean unBindAlias(Context ctx, String alias, boolean isSelf) {
        if (mClientId == null) {
            return false;
        }
        return mAliases.remove(alias);
    }

    /**
     * A fixed string, not a real SDK version.
     */
    public String getVersion(Context ctx) {
        return VERSION;
    }

    public synchronized String getClientid(Context ctx) {
        return mClientId;
    }

    public synchronized void turnOnPush(Context ctx) {
        mPushOn = mClientId != null;
    }

    public synchronized void turnOffPush(Context ctx) {
        mPushOn = false;
    }

    public synchronized boolean isPushTurnedOn(Context ctx) {
        return mPushOn;
    }

    public synchronized int setTag(Context ctx, Tag[] tags, String sn) {
        if (mClientId == null) {
            return 20004;
        }
        long now = System.currentTimeMillis();
        if ((sn != null && sn.equals(mLastTagSn)) || now - mLastTagTime < MIN_TAG_INTERVAL_MS) {
            return 20002;
        }
        if (tags.length > MAX_TAGS) {
            return 20001;
        }
        Set<String> names = new HashSet<String>();
        for (Tag tag : tags) {
            if (tag.getName() == null || tag.getName().trim().isEmpty()) {
                return 20006;
            }
            if (!names.add(tag.getName())) {
                return 20003;
            }
        }
        mLastTagSn = sn;
        mLastTagTime = now;
        mTags.clear();
        for (Tag tag : tags) {
            mTags.add(tag.getName());
        }
        Log.d(TAG, "setTag: " + mTags);
        return 0;
    }
}
