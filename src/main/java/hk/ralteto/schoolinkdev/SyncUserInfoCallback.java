package hk.ralteto.schoolinkdev;

import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * The user info callback of a SyncService refresh; it keeps the service so a missing user (404)
 * can be broadcast as a forced logout.
 */
public abstract class SyncUserInfoCallback implements AppManager.GetUserInfoCallback {

    public final SyncService service;

    /**
     * The callback belongs to this one service for its whole life.
     */
    public SyncUserInfoCallback(SyncService service) {
        this.service = service;
    }
}
