/*
 * Interface through which the service reads host play state, context, config root, preferences and
 * default server.
 */
package app.media.service;

import android.content.Context;

public interface HostInfo {
    boolean getPlayState();
    Context getContext();
    String getConfigRoot();
    boolean getBooleanPref(int propId);
    int getIntPref(int propId, int defValue);
    ServerAddress getDefaultBook();
}
