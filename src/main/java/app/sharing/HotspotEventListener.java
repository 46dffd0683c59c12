package app.sharing;

/**
 * Marks a receiver of hotspot events. It declares no methods of its own; the callbacks are in
 * HotspotStateListener.
 */
public interface HotspotEventListener {
}
