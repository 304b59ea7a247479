/*
 * Shared Robolectric set-up for every test. It gives the app a signing certificate, registers the
 * TedPermission provider and the key-store provider, starts the local FIDO and portal servers, and
 * points AppConfig and SmartQUtils at them. JUnit runs this @Before method ahead of each
 * subclass's own, so configuration is fixed before any screen starts. startApp and idle are the
 * shared ways to open the main screen and run queued main-thread work.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;

import app.config.AppConfig;

import com.evlavel.smartq.SmartQMainActivity;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;
import com.evlavel.smartq.SmartQUtils;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidKeyStoreProvider;
import stubs.FidoServer;
import portal.PortalServer;

/** Host set-up: what Android and the world outside give the app under Robolectric, stand-ins of stubs/ included. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /** The app's signing certificate (self-signed, made for this host). */
    static final String CERT = "MIIBjTCCATOgAwIBAgIUAdLmNqyfmaAtVP6Q0wmsKi/YSL0wCgYIKoZIzj0EAwIwGzEZMBcGA1UEAwwQRElUIFNtYXJ0IENhbXB1czAgFw0yNjEyMTYwMDU4NTdaGA8yMTI2MTEyMjAwNTg1N1owGzEZMBcGA1UEAwwQRElUIFNtYXJ0IENhbXB1czBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABJqGdlLl0QMtk2445VYiT21w23bH/1CH3xyNSBrO3SdlVtdq9WSwXaXWWe/D23uQBTffIiy+iIyTl0HMt+4ZBzGjUzBRMB0GA1UdDgQWBBRiyRViznNtmwTWIX3wVhZHn9GJozAfBgNVHSMEGDAWgBRiyRViznNtmwTWIX3wVhZHn9GJozAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIEmzieEVgz2K/O7TehReZh51qdZxLGg+PfsNs/K4HZR9AiEAxEYkn1taoaOg60VjTD3DLD06woFz2j0CkF0nJxx3i/k=";

    /** Base URL of the FIDO server stand-in, which AppConfig.fidoUrl points at. */
    protected static String fidoUrl;

    @Before
    public void host() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The package info is edited in place, so the package manager reports this certificate as
        // the app's signature.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Set before the facet id is computed below.
        info.signatures = new Signature[] {new Signature(Base64.decode(CERT, Base64.DEFAULT))};
        Robolectric.setupContentProvider(TedPermissionProvider.class);
        AndroidKeyStoreProvider.install();
        // The server is started with the app's own facet id so it trusts this app; its address is
        // also kept in fidoUrl for tests that call the server directly.
        fidoUrl = AppConfig.fidoUrl = FidoServer.start(Utils.getFacetId(app));
        // The portal's push/SMS API stand-in, and the settings that point the app at it.
        String portalUrl = PortalServer.start();
        AppConfig.serviceUrl = portalUrl + "/m/service.m";
        AppConfig.pushApiUrl = portalUrl + "/api/app";
        // The service URL goes to SmartQUtils as well as to AppConfig.
        SmartQUtils.setServiceUrl(AppConfig.serviceUrl);
    }

    /** Starts the main screen the way the launcher does. */
    protected static ActivityController<SmartQMainActivity> startApp() {
        // An ACTION_MAIN intent with CATEGORY_LAUNCHER naming the main activity, as a tap on the
        // launcher icon sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SmartQMainActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(SmartQMainActivity.class, launcher).setup();
    }

    protected static void idle() {
        // Runs every task due now on the main looper; delayed tasks wait for their time.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
