/*
 * Runs LicenseGuard against a Robolectric activity whose signing certificate and Android ID are
 * set before each test, with ManagerApp.install putting the manager package and its state provider
 * on the device. allowed() must stay false without the manager, with the manager holding no token
 * under another certificate, and with a token that fails verification. When refused, require()
 * returns false and shows an activation page whose button starts the manager's MainActivity by
 * explicit component, or shows an install dialog when the manager is absent.
 */
package com.lorvorio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Base64;

import licencias.ManagerApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LicenseGuardTest {
  Activity activity;
  ShadowPackageManager packages;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    packages = shadowOf(activity.getPackageManager());
    // The app's own signing certificate, which the manager must share.
    packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures =
        new Signature[] {new Signature("0a0b0c")};
    // Sixteen hex digits, the shape LicenseCrypto.device accepts, so the guard can derive an ID
    // for this tablet.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
  }

  @Test
  public void allowedOnlyWithAVerifiedTokenFromTheManager() {
    assertFalse(LicenseGuard.allowed(activity));
    ManagerApp.install(activity, null);
    // Gives the manager a different certificate; the next install copies the app's certificate
    // back onto it, so the last check fails only on the token.
    packages.getInternalMutablePackageInfo(ManagerApp.PACKAGE).signatures =
        new Signature[] {new Signature("0d0e0f")};
    assertFalse(LicenseGuard.allowed(activity));
    Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
    // Installing again sets up the provider anew, now holding a well-formed token whose 384-byte
    // signature of zeros cannot verify.
    ManagerApp.install(activity, "SOL1." + url.encodeToString("{\"v\":1}".getBytes())
        + "." + url.encodeToString(new byte[384]));
    assertFalse(LicenseGuard.allowed(activity));
  }

  Button activationScreen() {
    assertFalse(LicenseGuard.require(activity));
    // The page is the first child of the content view, and the checks below find its title, text
    // and button by position, so reordering those views breaks them.
    ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("Sistema LORVORIO", ((TextView) page.getChildAt(0)).getText().toString());
    assertEquals("Activa el paquete para utilizar Ordenez, S-OBD, Inspeccion, Bitacora y Pulsador X4.\n"
        + "Una licencia permanente para esta tablet.", ((TextView) page.getChildAt(1)).getText().toString());
    assertEquals("Activar paquete", ((Button) page.getChildAt(2)).getText().toString());
    // From here on, starting an activity that does not resolve throws, so the button can launch
    // only a registered MainActivity, and without the manager the dialog must appear instead.
    shadowOf(activity.getApplication()).checkActivities(true);
    return (Button) page.getChildAt(2);
  }

  @Test
  public void activationButtonOpensTheManager() {
    ManagerApp.install(activity, null);
    activationScreen().performClick();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(ManagerApp.PACKAGE + ".MainActivity", started.getComponent().getClassName());
    assertEquals(ManagerApp.PACKAGE, started.getComponent().getPackageName());
  }

  @Test
  public void activationButtonWithoutTheManagerShowsTheInstallDialog() {
    activationScreen().performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Instala Activador LORVORIO", shadowOf(dialog).getTitle().toString());
    assertEquals("El activador viene incluido en el mismo paquete de instaladores.",
        shadowOf(dialog).getMessage().toString());
  }
}
