/*
 * Describes per-platform ffmpeg downloads. The static getters pick the URL, the MD5 string and the
 * size constant for the running OS and architecture, and getSaveLocation gives the local path for
 * the executable. The static methods check the platform through one OsTools built on the root
 * context, while getSaveLocation uses the instance context's tools. Windows is split into x64 and
 * x86, macOS has a single entry, and any other platform gets null or 0.
 */
package org.op.video.processor.ffmpeg;

import org.op.tools.app.ContextFactory;
import org.op.tools.app.IContext;
import org.op.tools.db.DbContextOwner;
import org.op.tools.os.OsTools;

public class FfMpegDownload extends DbContextOwner {
  // Download layout below the configured base url:
  // .../win32/ffmpeg.exe
  // .../win64/ffmpeg.exe
  // .../macos/ffmpeg.zip

  public static final String APPNAME_MAC = "ffmpeg";
  public static final String APPNAME_WIN = "ffmpeg.exe";

  public static final String MD5_MAC = "47060d31eaae35e621f05ae4c98c1818";
  public static final String MD5_WIN_32 = "cb6eed48fc533ba7d37bf680e099e775";
  public static final String MD5_WIN_64 = "2162e503fa3157ff302b3d3461dad44d";

  public static final String URL_ID_DOWNLOAD = "urldownloadffmpeg";

  public static final int SIZE_MAC = 7600000;
  public static final int SIZE_WIN_32 = 28760000;
  public static final int SIZE_WIN_64 = 31560000;

  private static final OsTools OSTOOLS = new OsTools(ContextFactory.getRoot());

  /**
   * Returns the MD5 constant for the platform. It returns null on systems that are neither Windows
   * nor Mac, and on Windows machines that are neither x64 nor x86.
   */
  public static String getMd5() {
    if (OSTOOLS.isOsWindows()) {
      if (OSTOOLS.isX64()) {
        return FfMpegDownload.MD5_WIN_64;
      }
      else if (OSTOOLS.isX86()) {
        return FfMpegDownload.MD5_WIN_32;
      }
    }
    else if (OSTOOLS.isOsMac()) {
      return FfMpegDownload.MD5_MAC;
    }
    return null;
  }

  /**
   * Same platform selection as getMd5, with 0 instead of null as the fallback.
   */
  public static int getSize() {
    if (OSTOOLS.isOsWindows()) {
      if (OSTOOLS.isX64()) {
        return FfMpegDownload.SIZE_WIN_64;
      }
      else if (OSTOOLS.isX86()) {
        return FfMpegDownload.SIZE_WIN_32;
      }
    }
    else if (OSTOOLS.isOsMac()) {
      return FfMpegDownload.SIZE_MAC;
    }
    return 0;
  }

  public static String getUrl() {
    if (OSTOOLS.isOsWindows()) {
      if (OSTOOLS.isX64()) {
        return getUrlWin64();
      }
      else if (OSTOOLS.isX86()) {
        return getUrlWin32();
      }
    }
    else if (OSTOOLS.isOsMac()) {
      return getUrlMacOs();
    }
    return null;
  }

  public static String getUrlMacOs() {
    // The base string from the app resources is concatenated directly, so it has to end with a
    // slash; with base B/ this gives B/macos/ffmpeg.zip.
    return ContextFactory.getRoot().getApp().getString(FfMpegDownload.URL_ID_DOWNLOAD) + "macos/" + FfMpegDownload.APPNAME_MAC + ".zip";
  }

  public static String getUrlWin32() {
    return ContextFactory.getRoot().getApp().getString(FfMpegDownload.URL_ID_DOWNLOAD) + "win32/" + FfMpegDownload.APPNAME_WIN;
  }

  public static String getUrlWin64() {
    return ContextFactory.getRoot().getApp().getString(FfMpegDownload.URL_ID_DOWNLOAD) + "win64/" + FfMpegDownload.APPNAME_WIN;
  }

  public FfMpegDownload(IContext ctx) {
    super(ctx);
  }

  public String getSaveLocation() {
    String path = getContext().getFilesPath();
    path = getContext().getTools().fileTools.getPath(path);

    // Every non-Windows OS gets the bare name ffmpeg, appended directly to the path returned by
    // fileTools.getPath.
    if (getContext().getTools().osTools.isOsWindows()) {
      return path + FfMpegDownload.APPNAME_WIN;
    }
    else {
      return path + FfMpegDownload.APPNAME_MAC;
    }
  }
}
