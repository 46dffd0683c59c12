package app.sharing;

/**
 * Marks the callbacks object AppSharing holds. It declares no methods.
 */
interface SharingCallbacks {
}
