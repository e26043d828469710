// Stand-in for the AceStream engine app's bound-service interface (another app; its own .aidl is not
// in this project). Written from the calls in data/ace/AceEngineManager.kt: only the methods the app
// calls. Transaction codes follow the order below, which the app and the stand-in engine share; the
// engine app's own order was not checked.
package org.acestream.engine.service.v0;

import org.acestream.engine.service.v0.IAceStreamEngineCallback;
import org.acestream.engine.service.v0.IStartEngineResponse;

interface IAceStreamEngine {
    void registerCallback(IAceStreamEngineCallback cb);
    void unregisterCallback(IAceStreamEngineCallback cb);
    void startEngine();
    int getEngineApiPort();
    int getHttpApiPort();
    String getAccessToken();
    void registerCallbackExt(IAceStreamEngineCallback cb, boolean enableAutoStart);
    void startEngineWithCallback(IStartEngineResponse callback);
}
