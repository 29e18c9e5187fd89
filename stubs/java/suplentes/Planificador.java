// Suplente del planificador de trabajos de Android: el WorkManager de pruebas (work-testing) con ejecutores
// síncronos; correr() hace lo que el sistema haría al cumplirse el periodo y las restricciones (hay red).
package suplentes;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.RuntimeEnvironment;

public final class Planificador {

    static void instalar(Context ctx) {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Corre ahora cada trabajo en cola con ese nombre único; devuelve cuántos corrió. */
    public static int correr(String nombreUnico) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(ctx);
        int corridos = 0;
        for (WorkInfo w : WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(nombreUnico).get()) {
            if (w.getState() != WorkInfo.State.ENQUEUED) continue;
            // The work runs at once, with its constraints marked as met whether or not the host
            // has a network.
            driver.setPeriodDelayMet(w.getId());
            driver.setAllConstraintsMet(w.getId());
            corridos++;
        }
        return corridos;
    }

    /** El trabajo en cola con ese nombre único, o null. */
    public static WorkInfo trabajo(String nombreUnico) throws Exception {
        for (WorkInfo w : WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(nombreUnico).get()) {
            if (!w.getState().isFinished()) return w;
        }
        return null;
    }
}
