package com.beldavel.LLActivity;

/**
 * Implemented by the game's scripts (through Unity's AndroidJavaProxy) to receive a manager's
 * callback with the values it passes.
 */
public interface ILLLibSetCallback {
    /**
     * BeldaVelCallbackProxy calls the overload whose parameters match its own OnCallback.
     */
    void OnCallback();
    void OnCallback(boolean value);
    void OnCallback(int value);
    void OnCallback(int value, boolean flag);
    void OnCallback(String value, boolean flag);
}
