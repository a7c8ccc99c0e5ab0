package licencias;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the manager app com.lorvorio.licencias, another program, on the Robolectric device:
 * installs its package signed with the app's certificate, registers its MainActivity and serves its
 * state provider (content://com.lorvorio.licencias.state/status, column token). It holds a token it
 * is given and never makes one.
 */
public final class ManagerApp extends ContentProvider {
  public static final String PACKAGE = "com.lorvorio.licencias";

  private String token;

  /** Installs the manager holding token (null for none) and returns its provider. */
  public static ManagerApp install(Context context, String token) {
    ShadowPackageManager packages = shadowOf(context.getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    packages.installPackage(info);
    packages.getInternalMutablePackageInfo(PACKAGE).signatures =
        packages.getInternalMutablePackageInfo(context.getPackageName()).signatures;
    packages.addActivityIfNotPresent(new ComponentName(PACKAGE, PACKAGE + ".MainActivity"));
    ManagerApp provider = Robolectric.setupContentProvider(ManagerApp.class, PACKAGE + ".state");
    provider.token = token;
    return provider;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MatrixCursor state = new MatrixCursor(new String[] {"token"});
    if ("/status".equals(uri.getPath()) && token != null) state.addRow(new Object[] {token});
    return state;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
