package com.briratra.tracker;

public interface DebugLogListener 
{		
    /**
     * Called by BriraTra with each debug message it forwards, once per registration.
     */
    public void onHandleDebugMessage(String message);
}
