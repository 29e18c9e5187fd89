// Suplente de un lector de tarjetas USB (clase 8, subclase 6 SCSI, protocolo 0x50 Bulk-Only Transport)
// cuya tarjeta es un arreglo de bytes: INQUIRY, TEST UNIT READY, REQUEST SENSE, READ CAPACITY(10), READ(10), WRITE(10).
package suplentes;

import android.hardware.usb.UsbConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class LectorSd extends AparatoUsb {

    public static final int BLOQUE = 512;
    public final byte[] tarjeta;
    private int tagEscritura;
    private int posicion;
    private int porEscribir;
    private byte[] sentido = new byte[3]; // clave, ASC, ASCQ del último fallo

    public LectorSd(int bloques) {
        super(0x05e3, 0x0749, "Lector SD", UsbConstants.USB_CLASS_MASS_STORAGE, 0x06, 0x50, UsbConstants.USB_ENDPOINT_XFER_BULK);
        tarjeta = new byte[bloques * BLOQUE];
    }

    @Override protected synchronized void recibir(byte[] d) {
        if (porEscribir > 0) { // fase de datos de un WRITE(10)
            int n = Math.min(d.length, porEscribir);
            System.arraycopy(d, 0, tarjeta, posicion, n);
            posicion += n;
            porEscribir -= n;
            // The CSW after a WRITE(10) always reports residue 0, even when the CBW announced more
            // bytes than the blocks hold. A Bulk-Only device reports the difference between the
            // announced length and what it processed.
            if (porEscribir == 0) estado(tagEscritura, 0, true);
            return;
        }
        ByteBuffer cbw = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        if (d.length != 31 || cbw.getInt(0) != 0x43425355) return; // no es un CBW: se ignora
        int tag = cbw.getInt(4);
        int largo = cbw.getInt(8);
        byte[] cdb = Arrays.copyOfRange(d, 15, 15 + Math.min(16, d[14]));
        int op = cdb.length > 0 ? cdb[0] & 0xff : -1;
        ByteBuffer be = ByteBuffer.wrap(Arrays.copyOf(cdb, 10)).order(ByteOrder.BIG_ENDIAN);
        long lba = be.getInt(2) & 0xffffffffL;
        int bloques = be.getShort(7) & 0xffff;
        boolean cabe = (lba + bloques) * BLOQUE <= tarjeta.length;
        if (op == 0x00 && cdb.length == 6) { // TEST UNIT READY
            estado(tag, largo, true);
        } else if (op == 0x12 && cdb.length == 6) { // INQUIRY
            byte[] inq = new byte[36];
            inq[1] = (byte) 0x80; inq[2] = 0x04; inq[3] = 0x02; inq[4] = 31;
            System.arraycopy(String.format("%-8s%-16s%-4s", "TallaFen", "Lector SD", "1.00")
                    .getBytes(StandardCharsets.US_ASCII), 0, inq, 8, 28);
            datos(tag, largo, inq);
        } else if (op == 0x03 && cdb.length == 6) { // REQUEST SENSE
            byte[] s = new byte[18];
            s[0] = 0x70; s[2] = sentido[0]; s[7] = 10; s[12] = sentido[1]; s[13] = sentido[2];
            sentido = new byte[3];
            datos(tag, largo, s);
        } else if (op == 0x25 && cdb.length == 10) { // READ CAPACITY(10)
            datos(tag, largo, ByteBuffer.allocate(8).putInt(tarjeta.length / BLOQUE - 1).putInt(BLOQUE).array());
        } else if (op == 0x28 && cdb.length == 10 && cabe) { // READ(10)
            int desde = (int) lba * BLOQUE;
            datos(tag, largo, Arrays.copyOfRange(tarjeta, desde, desde + bloques * BLOQUE));
        } else if (op == 0x2a && cdb.length == 10 && cabe) { // WRITE(10)
            tagEscritura = tag;
            posicion = (int) lba * BLOQUE;
            porEscribir = Math.min(largo, bloques * BLOQUE);
            if (porEscribir == 0) estado(tag, largo, true);
        } else {
            // Comando desconocido o fuera de la tarjeta: ILLEGAL REQUEST; la fase de datos IN se atasca.
            sentido = new byte[]{ 0x05, (byte) (cabe ? 0x20 : 0x21), 0 };
            if (largo > 0 && (d[12] & 0x80) != 0) responder(ATASCO);
            estado(tag, largo, false);
        }
    }

    private void datos(int tag, int largo, byte[] datos) {
        int n = Math.min(largo, datos.length);
        if (n > 0) responder(Arrays.copyOf(datos, n));
        estado(tag, largo - n, true);
    }

    /** CSW: firma USBS, el tag del comando, lo que quedó sin transferir y el estado (0 = bien). */
    private void estado(int tag, int residuo, boolean bien) {
        responder(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x53425355).putInt(tag).putInt(residuo).put((byte) (bien ? 0 : 1)).array());
    }
}
