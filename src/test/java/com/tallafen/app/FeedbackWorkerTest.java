package com.tallafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import suplentes.Anfitrion;
import suplentes.ApiZafiro;
import suplentes.Planificador;
import suplentes.ServidorDescargas;

@RunWith(RobolectricTestRunner.class)
public class FeedbackWorkerTest {

    private ServidorDescargas servidor;
    private ApiZafiro api;
    private Anfitrion app;

    @Before
    public void arrancar() throws Exception {
        servidor = ServidorDescargas.https();
        api = new ApiZafiro(servidor, "clave-admin");
        app = Anfitrion.arrancar();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager avisos() {
        return shadowOf(nm());
    }

    private static String ruta(Notification n) {
        Intent abre = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
        return abre.getStringExtra("bp_ruta");
    }

    @Test
    public void avisaRespuestasNuevasIdeasSinLeerYCadaAvisoDeHerencia() throws Exception {
        api.cliente("c1", "t1");
        api.responder("c1", "respuesta vieja");
        api.idea("una idea", "Ana");
        api.avisoHerencia("h1", "Herencia", "Tu heredero pidió acceso");
        app.llamar("Avisos", "configurar", "{\"id\":\"c1\",\"token\":\"t1\",\"admin\":\"clave-admin\","
                + "\"herencia\":\"[\\\"h1\\\",\\\"h2\\\"]\",\"tituloCliente\":\"Zafiro respondió\"}");

        assertEquals(1, Planificador.correr("feedback-avisos"));
        assertNull("la primera vuelta solo siembra el historial", avisos().getNotification(1001));
        Notification idea = avisos().getNotification(1002);
        assertEquals("💡 Idea nueva · Ana", idea.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/feedback", ruta(idea));
        assertEquals(2, avisos().size());
        Notification herencia = avisos().getAllNotifications().get(avisos().getAllNotifications().get(0) == idea ? 1 : 0);
        assertEquals("herencia", herencia.getChannelId());
        assertEquals("Tu heredero pidió acceso", herencia.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/wallet/herencia", ruta(herencia));
        assertNotNull(nm().getNotificationChannel("feedback"));

        api.responder("c1", "respuesta nueva");
        nm().cancelAll();
        Planificador.correr("feedback-avisos");
        Notification respuesta = avisos().getNotification(1001);
        assertEquals("Zafiro respondió", respuesta.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("respuesta nueva", respuesta.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("feedback", respuesta.getChannelId());
        assertEquals("/feedback", ruta(respuesta));
        assertEquals("ni la idea ni el aviso de herencia se repiten", 1, avisos().size());
    }

    @Test
    public void sinServidorReintenta() throws Exception {
        app.llamar("Avisos", "configurar", "{\"id\":\"c1\",\"token\":\"t1\"}");
        servidor.parar();
        Planificador.correr("feedback-avisos");
        assertEquals(1, Planificador.trabajo("feedback-avisos").getRunAttemptCount());
        assertEquals(0, avisos().size());
    }
}
