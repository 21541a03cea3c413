/*
 * Stand-in for the game's expansion-file downloader, which is not part of this project:
 * the splash hands on to it; it downloads nothing and starts no game.
 */
package com.expansion.downloader;

import android.app.Activity;

public class CustomDownloaderActivity extends Activity {
}
