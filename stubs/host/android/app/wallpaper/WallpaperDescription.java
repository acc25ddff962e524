/*
 * Stand-in for a type of the host, not the app: Robolectric 4.18.1's ShadowWallpaperManager names
 * android.app.wallpaper.WallpaperDescription (Android 16) in methods that only Android 16 calls,
 * and android-all 35 lacks it, so without this type no WallpaperManager call runs under SDK 35.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
