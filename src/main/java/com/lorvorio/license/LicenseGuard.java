/*
 * Gates an activity on a license held by a separate manager app. allowed first requires that the
 * manager package is signed with the same certificate as this app. It then reads a token from the
 * manager's content provider and checks it against this tablet's device id, and any exception
 * counts as not allowed. require returns true when allowed; otherwise it replaces the activity's
 * content with an activation screen and returns false.
 */
package com.lorvorio.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class LicenseGuard {
  public static final String MANAGER = "com.lorvorio.licencias";

  public static boolean allowed(Activity activity) {
    try {
      // If the manager app is not installed, the result is not SIGNATURE_MATCH, so this also
      // returns false.
      if (activity.getPackageManager()
              .checkSignatures(activity.getPackageName(), MANAGER)
          != PackageManager.SIGNATURE_MATCH) return false;
      String device = LicenseCrypto.device(
          Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
      try (Cursor cursor =
          activity.getContentResolver()
              .query(Uri.parse("content://" + MANAGER + ".state/status"), null, null, null, null)) {
        // A null cursor, when no such provider exists, or an empty one means there is no license.
        if (cursor == null || !cursor.moveToFirst()) return false;
        // Only the "token" column of the first row is read. verify signals failure by throwing,
        // and the data it returns is not used here.
        LicenseCrypto.verify(
            cursor.getString(cursor.getColumnIndexOrThrow("token")),
            device, System.currentTimeMillis() / 1000L);
        return true;
      }
    } catch (Exception invalid) {
      return false;
    }
  }

  public static boolean require(Activity activity) {
    if (allowed(activity)) return true;
    LinearLayout page = new LinearLayout(activity);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setGravity(Gravity.CENTER);
    page.setPadding(32, 32, 32, 32);
    page.setBackgroundColor(0xFF000000);
    TextView title = new TextView(activity);
    title.setText("Sistema LORVORIO");
    title.setTextSize(28);
    title.setTextColor(0xFF00BFFF);
    page.addView(title);
    TextView text = new TextView(activity);
    text.setText("Activa el paquete para utilizar Ordenez, S-OBD, Inspeccion, Bitacora y Pulsador X4.\nUna licencia permanente para esta tablet.");
    text.setGravity(Gravity.CENTER);
    text.setTextColor(0xFFFFFFFF);
    text.setTextSize(18);
    text.setPadding(0, 28, 0, 28);
    page.addView(text);
    Button activation = new Button(activity);
    activation.setText("Activar paquete");
    // The manager is launched by its explicit class name. If it is absent, startActivity throws
    // and a dialog asks the user to install it.
    activation.setOnClickListener(view -> {
      try {
        activity.startActivity(
            new Intent().setClassName(MANAGER, MANAGER + ".MainActivity"));
      } catch (Exception missing) {
        new AlertDialog.Builder(activity)
            .setTitle("Instala Activador LORVORIO")
            .setMessage("El activador viene incluido en el mismo paquete de instaladores.")
            .setPositiveButton("Aceptar", null).show();
      }
    });
    page.addView(activation);
    activity.setContentView(page);
    return false;
  }
}
