// Suplente de PackageManager.getPackageArchiveInfo como en el teléfono: cada llamada lee el APK que hay ahora
// en esa ruta. Robolectric guarda el ApkAssets de cada ruta para toda la JVM (sus propios jars no cambian), y
// el updater escribe cada descarga en la misma ruta; se olvida lo guardado de esa ruta antes de leerla.
package suplentes;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPaquetesArchivo extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String ruta, int flags) {
        Map<?, ?> guardados = ReflectionHelpers.getStaticField(ApkAssetsCache.class, "cachedApkAssetsPtrs");
        synchronized (ApkAssetsCache.class) {
            guardados.keySet().removeIf(k -> ruta.equals(((ApkAssetsCache.Key) k).path()));
        }
        return super.getPackageArchiveInfo(ruta, flags);
    }
}
