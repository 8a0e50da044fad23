package com.privirix.getui;

import com.igexin.sdk.GTIntentService;

/**
 * Receives Getui's messages; registered with PushManager.registerPushIntentService (declared in
 * the manifest).
 */
public class MyIntentService extends GTIntentService {
}
