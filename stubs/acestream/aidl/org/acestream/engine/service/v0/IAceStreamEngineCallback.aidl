// Stand-in for the AceStream engine app's callback interface (see IAceStreamEngine.aidl), written from
// the overrides in data/ace/AceEngineManager.kt.
package org.acestream.engine.service.v0;

interface IAceStreamEngineCallback {
    void onUnpacking();
    void onStarting();
    void onReady(int listenPort);
    void onStopped();
    void onRestartPlayer();
    void onWaitForNetworkConnection();
    void onPlaylistUpdated();
    void onEPGUpdated();
    void onSettingsUpdated();
    void onAuthUpdated();
}
