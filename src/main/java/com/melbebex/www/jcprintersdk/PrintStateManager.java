package com.melbebex.www.jcprintersdk;

/**
 * Holds the one flag that tells the heartbeat thread whether it may talk to the printer. Print
 * jobs, setters and upgrades clear it while they own the streams and set it again when they are
 * done, so true also means the printer is idle.
 */
public class PrintStateManager {

    /**
     * volatile keeps the unlocked check in getInstance from seeing a partly built manager.
     */
    public static volatile PrintStateManager instance;

    /**
     * Starts true, so the heartbeat runs until the first job clears the flag.
     */
    public volatile boolean heartbeatEnabled = true;

    public static PrintStateManager getInstance() {
        if (instance == null) {
            synchronized (PrintStateManager.class) {
                if (instance == null) {
                    instance = new PrintStateManager();
                }
            }
        }
        return instance;
    }

    public void setHeartbeatEnabled(boolean enabled) {
        heartbeatEnabled = enabled;
    }

    public boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }
}
