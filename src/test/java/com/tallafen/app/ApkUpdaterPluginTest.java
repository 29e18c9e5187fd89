/*
 * Robolectric tests for the ApkUpdater plugin's download-and-install flow. Each test starts a
 * local HTTPS download server and a host app, calls plugin methods through the host, and checks
 * the returned JSON. They also check the progress events, the activity started for install or
 * settings, and what is left in the cache. The cases are the success path, rejected URLs and HTTP
 * failures, APKs that fail the hash, package, signer or version checks, and the install
 * permission.
 */
package com.tallafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import suplentes.Anfitrion;
import suplentes.ServidorDescargas;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterPluginTest {

    private ServidorDescargas servidor;
    private Anfitrion app;

    @Before
    public void arrancar() throws Exception {
        servidor = ServidorDescargas.https();
        app = Anfitrion.arrancar();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * Loads a prepared APK by base name from the host's materials folder, so "tallafen-v2" reads
     * tallafen-v2.apk.
     */
    private static byte[] apk(String nombre) throws Exception {
        return Files.readAllBytes(new File(Anfitrion.materiales(), nombre + ".apk").toPath());
    }

    /**
     * putOpt leaves the sha256 key out entirely when sha is null, which is how the tests exercise
     * a download with no expected hash.
     */
    private JSONObject bajar(String url, String sha) throws Exception {
        return app.llamar("ApkUpdater", "downloadAndInstall", new JSONObject().put("url", url).putOpt("sha256", sha).toString());
    }

    private String codigo(String url, String sha) throws Exception {
        return error(url, sha).getString("code");
    }

    /**
     * The URL doubles as the assertion message, so a failing case names itself before the error
     * object is returned.
     */
    private JSONObject error(String url, String sha) throws Exception {
        JSONObject r = bajar(url, sha);
        assertFalse(url, r.getBoolean("success"));
        return r.getJSONObject("error");
    }

    @Test
    public void bajaVerificaYAbreElInstaladorConLaUriDelFileProvider() throws Exception {
        byte[] v2 = apk("tallafen-v2");
        // The apkProgress listener is registered first so that progress events land in the host's
        // message list.
        app.enviar("{\"pluginId\":\"ApkUpdater\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"apkProgress\"}}");
        JSONObject r = bajar(servidor.poner("/tallafen-v2.apk", v2), Anfitrion.sha256(v2));
        assertTrue(r.toString(), r.getBoolean("success"));
        int ultimo = -1;
        // Only the pct of the last progress message survives the loop, so the check requires the
        // final event to report 100.
        for (JSONObject m : app.mensajes()) if ("addListener".equals(m.optString("methodName"))) ultimo = m.getJSONObject("data").getInt("pct");
        assertEquals(100, ultimo);

        Intent instalador = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalador.getAction());
        assertEquals("application/vnd.android.package-archive", instalador.getType());
        // The installer gets the FileProvider URI of updates/update.apk, and reading through it
        // must give back exactly the served bytes.
        assertEquals("content://com.tallafen.app.fileprovider/updates/update.apk", instalador.getData().toString());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(instalador.getData())) {
            assertArrayEquals(v2, in.readAllBytes());
        }
    }

    @Test
    public void rechazaUrlsAjenasYRespuestasMalas() throws Exception {
        String sha = Anfitrion.sha256(apk("tallafen-v2"));
        servidor.poner("/tallafen-v2.apk", apk("tallafen-v2"));
        // Each of these URLs breaks from the accepted origin in one way: plain http, an explicit
        // port, user info before the host, or another host.
        assertEquals("urlAjena", codigo("http://descargas-app.example/tallafen-v2.apk", sha));
        assertEquals("urlAjena", codigo("https://descargas-app.example:8443/tallafen-v2.apk", sha));
        assertEquals("urlAjena", codigo("https://yo@descargas-app.example/tallafen-v2.apk", sha));
        assertEquals("urlAjena", codigo("https://ajeno.example/tallafen-v2.apk", sha));
        // A redirect to a foreign host fails as urlAjena, while the next line shows that a
        // redirect to the CDN host succeeds.
        assertEquals("urlAjena", codigo(servidor.redirigir("/salta", "https://ajeno.example/tallafen-v2.apk"), sha));
        assertTrue(bajar(servidor.redirigir("/cdn", "https://cdn.app-origen.example/tallafen-v2.apk"), sha).getBoolean("success"));
        assertEquals("httpError", codigo(servidor.fallar("/caido", 503), sha));
        assertEquals("descargaIncompleta", codigo(servidor.cortar("/corto", new byte[1000], 5000), null));
    }

    @Test
    public void rechazaApkAjenoONoMasNuevo() throws Exception {
        // The hash, package and signer checks each produce an apkAjeno message with its own
        // reason, and an APK identical to the installed one gives apkNoMasNuevo.
        assertEquals("apkAjeno: sha256 distinto", error(servidor.poner("/a.apk", apk("tallafen-v2")), Anfitrion.sha256(new byte[1])).getString("message"));
        assertEquals("apkAjeno: otro paquete (com.ejemplo.otra)", error(servidor.poner("/b.apk", apk("otra-app-v2")), null).getString("message"));
        assertEquals("apkAjeno: firmado con otra llave", error(servidor.poner("/c.apk", apk("tallafen-v2-otra-llave")), null).getString("message"));
        assertEquals("apkNoMasNuevo", codigo(servidor.poner("/d.apk", apk("instalada")), null));
        // After these rejections no update.apk is left in the cache's updates folder.
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/update.apk").exists());
    }

    @Test
    public void permisoDeInstalarYSusAjustes() throws Exception {
        // canInstall mirrors the package manager's install-request permission: false by default,
        // then true once the shadow grants it.
        assertFalse(app.llamar("ApkUpdater", "canInstall", "{}").getJSONObject("data").getBoolean("allowed"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(app.llamar("ApkUpdater", "canInstall", "{}").getJSONObject("data").getBoolean("allowed"));
        assertTrue(app.llamar("ApkUpdater", "supported", "{}").getJSONObject("data").getBoolean("supported"));
        app.llamar("ApkUpdater", "openInstallSettings", "{}");
        Intent ajustes = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals("package:com.tallafen.app", ajustes.getDataString());
    }
}
