// Stand-in for the AceStream engine app's start-result callback (see IAceStreamEngine.aidl), written
// from data/ace/AceEngineManager.kt.
package org.acestream.engine.service.v0;

interface IStartEngineResponse {
    void onResult(boolean success);
}
