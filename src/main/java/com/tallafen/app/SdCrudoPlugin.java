/*
 * Writes a downloaded disk image onto an SD card through a USB card reader, speaking SCSI over USB
 * Mass Storage Bulk-Only Transport with only Android's UsbManager. buscar finds a mass-storage
 * interface with subclass 0x06 and protocol 0x50 and gets permission. abrir then claims that
 * interface, waits for the card and reads its capacity into the shared fields con, iface, epIn,
 * epOut, bloques and tamBloque. grabar needs a successful buscar first: it downloads to the cache,
 * checks SHA-256 and size, writes with WRITE(10), then rereads with READ(10) and hashes what the
 * card holds. Progress goes out as "sdProgreso" events, and cerrarTodo releases the reader and
 * resets the fields.
 */
package com.tallafen.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.appcompat.app.ReceiverRegistrar;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Grabado de la tarjeta SD por lector USB usando solo la API de Android
 * (UsbManager + bulk transfers). Habla SCSI directo sobre USB Mass Storage (BOT);
 * READ(10) para releer y verificar.
 */
@CapacitorPlugin(name = "SdCrudo")
public class SdCrudoPlugin extends Plugin {

	private static final String ACTION_USB_PERMISSION = "com.tallafen.app.SDCRUDO_USB_PERMISSION";
	private static final int TIMEOUT = 15000;       // ms por bulk transfer
	/**
	 * Sizes the file and network buffers and each write batch; with 512-byte blocks one batch is
	 * 128 blocks, well inside the 16-bit block count of READ(10) and WRITE(10).
	 */
	private static final int TROZO = 65536;         // bytes por lote (memoria)

	private UsbDeviceConnection con;
	private UsbInterface iface;
	private UsbEndpoint epIn;
	private UsbEndpoint epOut;
	/**
	 * Set by abrir from READ CAPACITY; cerrarTodo zeroes bloques but leaves tamBloque at its last
	 * value.
	 */
	private long bloques = 0;
	private int tamBloque = 512;
	/**
	 * Bumped on every scsi call, so each CBW carries a fresh tag that the CSW must echo.
	 */
	private int tag = 1;

	// ============ buscar: encontrar el lector, pedir permiso y abrir ============
	@PluginMethod
	public void buscar(PluginCall call) {
		// Drops any reader opened earlier so the fields can only point at the device found now.
		cerrarTodo();
		UsbDevice dispositivo = buscarLector();
		if (dispositivo == null) {
			call.reject("No se encontró un lector de tarjetas USB conectado.", "SIN_LECTOR");
			return;
		}
		UsbManager um = manager();
		// When permission is already held, abrir runs on the calling thread.
		if (um.hasPermission(dispositivo)) {
			abrir(dispositivo, call);
			return;
		}
		// The receiver unregisters itself on the first permission broadcast, so it handles one
		// answer for this call.
		BroadcastReceiver receptor = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
					try { ctx.unregisterReceiver(this); } catch (Exception ignorar) {}
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						// abrir bloquea (transferencias y esperas): fuera del hilo principal
						new Thread(() -> abrir(dispositivo, call), "SdCrudo-abrir").start();
					} else {
						call.reject("Permiso USB denegado.", "DENIED");
					}
				}
			}
		};
		IntentFilter filtro = new IntentFilter(ACTION_USB_PERMISSION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ReceiverRegistrar.register(getContext(), receptor, filtro);
		} else {
			getContext().registerReceiver(receptor, filtro);
		}
		// From Android 12 the PendingIntent must be mutable so the system can add
		// EXTRA_PERMISSION_GRANTED to it.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? PendingIntent.FLAG_MUTABLE : 0;
		// setPackage keeps the permission broadcast inside this app.
		Intent permiso = new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName());
		um.requestPermission(dispositivo, PendingIntent.getBroadcast(getContext(), 0, permiso, flags));
	}

	private void abrir(UsbDevice dispositivo, PluginCall call) {
		try {
			UsbInterface itfc = null;
			for (int i = 0; i < dispositivo.getInterfaceCount() && itfc == null; i++) {
				UsbInterface candidato = dispositivo.getInterface(i);
				if (candidato.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
					&& candidato.getInterfaceSubclass() == 0x06
					&& candidato.getInterfaceProtocol() == 0x50) {
					itfc = candidato;
				}
			}
			if (itfc == null) throw new Exception("El aparato no es un lector de almacenamiento.");
			UsbEndpoint entrada = null, salida = null;
			// If there are several bulk endpoints, the last one seen in each direction is kept.
			for (int i = 0; i < itfc.getEndpointCount(); i++) {
				UsbEndpoint ep = itfc.getEndpoint(i);
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) entrada = ep; else salida = ep;
				}
			}
			if (entrada == null || salida == null) throw new Exception("El lector no tiene endpoints bulk.");
			UsbDeviceConnection conexion = manager().openDevice(dispositivo);
			if (conexion == null) throw new Exception("No se pudo abrir el lector.");
			// force=true detaches any kernel driver holding the interface.
			if (!conexion.claimInterface(itfc, true)) {
				conexion.close();
				throw new Exception("No se pudo reclamar el lector.");
			}
			// Stored before any SCSI command because scsi reads con, epIn and epOut.
			con = conexion;
			iface = itfc;
			epIn = entrada;
			epOut = salida;

			// Esperar a que la tarjeta esté lista (hasta 10 intentos)
			boolean lista = false;
			// TEST UNIT READY is an all-zero 6-byte CDB; after each failure REQUEST SENSE clears
			// the pending condition and the loop waits 300 ms, up to about 3 s. If the card never
			// becomes ready the loop still ends, and READ CAPACITY below decides.
			for (int i = 0; i < 10 && !lista; i++) {
				lista = scsi(new byte[6], null, 0, true); // TEST UNIT READY
				if (!lista) {
					pedirSentido();
					Thread.sleep(300);
				}
			}
			byte[] inq = new byte[36];
			// INQUIRY into 36 bytes; standard inquiry data has the vendor id at bytes 8 to 15 and
			// the product id at 16 to 31. Its status is not checked.
			scsi(new byte[]{ 0x12, 0, 0, 0, 36, 0 }, inq, 36, true); // nombre del lector
			String fabricante = new String(inq, 8, 8).trim();
			String modelo = new String(inq, 16, 16).trim();
			byte[] cap = new byte[8];
			// READ CAPACITY(10) returns the last LBA and the block length, both big-endian.
			if (!scsi(new byte[]{ 0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, cap, 8, true)) {
				throw new Exception("No hay tarjeta en el lector (o no responde).");
			}
			ByteBuffer lec = ByteBuffer.wrap(cap).order(ByteOrder.BIG_ENDIAN);
			// Masked to unsigned before adding one; a last LBA of 0x01DAFFFF gives 31,129,600
			// blocks, which is 15,938,355,200 bytes at 512 per block.
			long ultimoLba = lec.getInt(0) & 0xFFFFFFFFL;
			tamBloque = lec.getInt(4);
			bloques = ultimoLba + 1;

			JSObject resp = new JSObject();
			resp.put("nombre", (fabricante + " " + modelo).trim());
			try { resp.put("producto", dispositivo.getProductName()); } catch (Exception ignorar) {}
			resp.put("bloques", bloques);
			resp.put("tamBloque", tamBloque);
			resp.put("bytes", bloques * tamBloque);
			call.resolve(resp);
		} catch (Exception e) {
			// On any failure con goes back to null, so grabar rejects until buscar succeeds.
			cerrarTodo();
			call.reject(e.getMessage() != null ? e.getMessage() : "Error con el lector.");
		}
	}

	// ============ grabar: descargar imagen, grabar, releer y verificar ============
	@PluginMethod
	public void grabar(PluginCall call) {
		String urlImagen = call.getString("url");
		// Lowercased to compare with hex(); a missing hash becomes "" and fails the length-64
		// check.
		String sha256Esperado = call.getString("sha256", "").toLowerCase();
		if (con == null) {
			call.reject("Primero busca el lector.", "SIN_LECTOR");
			return;
		}
		if (urlImagen == null || sha256Esperado.length() != 64) {
			call.reject("Faltan datos de la imagen.");
			return;
		}
		// Download and USB transfers block, so everything runs on its own thread.
		new Thread(() -> {
			File archivo = new File(getContext().getCacheDir(), "imagen-sd.img");
			try {
				// 1) Descargar la imagen al caché del teléfono
				long total = bajar(urlImagen, archivo);

				// 2) Integridad
				if (!sha256DeArchivo(archivo).equals(sha256Esperado)) {
					throw new Exception("hash");
				}
				// Checked after download against the card size in bytes.
				if (total > bloques * tamBloque) {
					throw new Exception("La imagen no cabe en esta tarjeta.");
				}

				// 3) Escribir
				byte[] buffer = new byte[TROZO];
				try (InputStream in = new FileInputStream(archivo)) {
					int leido;
					long lba = 0;
					long listo = 0;
					// leerLleno fills the whole buffer except at end of file, so every batch but
					// the last is full.
					while ((leido = leerLleno(in, buffer)) > 0) {
						// Rounds up to whole blocks: a last batch of 1000 bytes with 512-byte
						// blocks is 2 blocks, copied into a zeroed 1024-byte array so the final 24
						// bytes go out as zeros.
						int bloquesTrozo = (leido + tamBloque - 1) / tamBloque;
						byte[] aEscribir;
						if (leido < bloquesTrozo * tamBloque) {
							aEscribir = new byte[bloquesTrozo * tamBloque];
							System.arraycopy(buffer, 0, aEscribir, 0, leido);
						} else aEscribir = buffer;
						escribirBloques(lba, bloquesTrozo, aEscribir, bloquesTrozo * tamBloque);
						// Advancing by the blocks written keeps the next batch contiguous on the
						// card.
						lba += bloquesTrozo;
						listo += leido;
						progreso("grabando", listo / (double) total);
					}
				}

				// 4) Releer y verificar contra la imagen
				MessageDigest sha = MessageDigest.getInstance("SHA-256");
				long lbaLectura = 0;
				long leidoTotal = 0;
				// Reads back with the same batch layout as the write loop, starting again at LBA
				// 0.
				while (leidoTotal < total) {
					int tanda = (int) Math.min(TROZO, total - leidoTotal);
					int bloquesTanda = (tanda + tamBloque - 1) / tamBloque;
					byte[] tras = new byte[bloquesTanda * tamBloque];
					leerBloques(lbaLectura, bloquesTanda, tras);
					sha.update(tras, 0, tanda); // solo los bytes de la imagen (el relleno no cuenta)
					leidoTotal += tanda;
					lbaLectura += bloquesTanda;
					progreso("verificando", leidoTotal / (double) total);
				}
				String hashTarjeta = hex(sha.digest());

				JSObject resp = new JSObject();
				resp.put("sha256", hashTarjeta);
				resp.put("bytes", total);
				// A hash mismatch still resolves; the caller must check verificado.
				resp.put("verificado", hashTarjeta.equals(sha256Esperado));
				call.resolve(resp);
			} catch (Exception e) {
				String msg = e.getMessage();
				call.reject(msg != null ? msg : "Error al grabar.");
			} finally {
				// The cached image is removed after success and failure alike.
				try { archivo.delete(); } catch (Exception ignorar) {}
			}
		}).start();
	}

	// ============ cerrar ============
	@PluginMethod
	public void cerrar(PluginCall call) {
		cerrarTodo();
		call.resolve();
	}

	// ============ SCSI sobre USB Mass Storage (BOT) ============
	//
	// CBW de 31 bytes  ->  enviado por bulk-OUT:
	//   0  dCBWSignature: 0x43425355 (USBC)   4  dCBWTag (eco en la respuesta)
	//   8  dCBWDataTransferLength             12  bmCBWFlags (0x80 = lectura)
	//   13 bCBWLUN                            14  bCBWCBLength
	//   15 CDB (comando) de hasta 16 bytes
	// CSW de 13 bytes  <-  leído por bulk-IN:
	//   0  dCSWSignature: 0x53425355 (USBS)   4  dCSWTag
	//   8  dCSWDataResidue                    12 bCSWStatus (0 = OK)

	private boolean scsi(byte[] cdb, byte[] datos, int largo, boolean lectura) throws Exception {
		int miTag = tag++;
		ByteBuffer cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
		// LUN is always 0; allocate leaves the unused CDB bytes zero. For READ CAPACITY this sends
		// length 8, flags 0x80 and CDB length 10.
		cbw.putInt(0x43425355).putInt(miTag).putInt(largo)
			.put((byte) (lectura ? 0x80 : 0x00)).put((byte) 0).put((byte) cdb.length);
		cbw.put(cdb);
		if (con.bulkTransfer(epOut, cbw.array(), 31, TIMEOUT) != 31) {
			throw new Exception("El lector no aceptó el comando.");
		}
		if (largo > 0 && datos != null) {
			int hecho = 0;
			while (hecho < largo) {
				// The data phase goes in transfers of at most 16 KiB, so a 65536-byte write takes
				// four.
				int trozo = Math.min(16384, largo - hecho);
				byte[] parte = new byte[trozo];
				if (!lectura) System.arraycopy(datos, hecho, parte, 0, trozo);
				int n = con.bulkTransfer(lectura ? epIn : epOut, parte, trozo, TIMEOUT);
				if (lectura && n > 0) System.arraycopy(parte, 0, datos, hecho, n);
				if (n < 0) { // atasco (STALL): limpiar el endpoint
					limpiarAtasco(lectura ? epIn : epOut);
					break;
				}
				hecho += n;
				// A short read ends the data phase; the rest of datos stays as it was.
				if (lectura && n < trozo) break; // respuesta corta del lector
			}
		}
		byte[] csw = new byte[13];
		int n = con.bulkTransfer(epIn, csw, 13, TIMEOUT);
		if (n != 13) { // leer el CSW también puede atascarse
			limpiarAtasco(epIn);
			n = con.bulkTransfer(epIn, csw, 13, TIMEOUT);
		}
		if (n != 13) throw new Exception("El lector no contestó.");
		ByteBuffer resp = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN);
		// A wrong signature or tag means this CSW does not answer this command.
		if (resp.getInt(0) != 0x53425355 || resp.getInt(4) != miTag) {
			throw new Exception("Respuesta del lector fuera de orden.");
		}
		// Any nonzero status gives false rather than an exception; callers then send REQUEST
		// SENSE.
		return csw[12] == 0; // status OK
	}

	private void limpiarAtasco(UsbEndpoint ep) {
		try {
			// Standard USB request: type 0x02 is host-to-endpoint, request 1 is CLEAR_FEATURE,
			// value 0 is ENDPOINT_HALT and the index is the endpoint address.
			con.controlTransfer(0x02, 0x01, 0, ep.getAddress(), null, 0, TIMEOUT); // CLEAR_FEATURE
		} catch (Exception ignorar) {}
	}

	/** Pide el sentido del último comando. */
	private void pedirSentido() {
		try {
			// REQUEST SENSE into 18 bytes; the data is thrown away, as only clearing the device's
			// error state matters here.
			scsi(new byte[]{ 0x03, 0, 0, 0, 18, 0 }, new byte[18], 18, true);
		} catch (Exception ignorar) {}
	}

	private void escribirBloques(long lba, int bloques, byte[] datos, int largo) throws Exception {
		// The LBA fills bytes 2 to 5 and the block count bytes 7 and 8, both big-endian; LBA 256
		// gives bytes 0, 0, 1, 0.
		byte[] cdb = { 0x2A, 0, (byte) (lba >> 24), (byte) (lba >> 16), (byte) (lba >> 8), (byte) lba, 0, (byte) (bloques >> 8), (byte) bloques, 0 }; // WRITE(10)
		// At most three attempts, for intento 0, 1 and 2, before throwing.
		for (int intento = 0; ; intento++) {
			if (scsi(cdb, datos, largo, false)) return;
			pedirSentido(); // limpia el error pendiente antes de reintentar
			if (intento >= 2) throw new Exception("La tarjeta rechazó la escritura (¿bloqueada o dañada?).");
		}
	}

	private void leerBloques(long lba, int bloques, byte[] datos) throws Exception {
		byte[] cdb = new byte[10]; // READ(10)
		cdb[0] = 0x28;
		cdb[2] = (byte) (lba >> 24); cdb[3] = (byte) (lba >> 16);
		cdb[4] = (byte) (lba >> 8);  cdb[5] = (byte) lba;
		cdb[7] = (byte) (bloques >> 8); cdb[8] = (byte) bloques;
		for (int intento = 0; ; intento++) {
			if (scsi(cdb, datos, bloques * tamBloque, true)) return;
			pedirSentido();
			if (intento >= 2) throw new Exception("No se pudo releer la tarjeta.");
		}
	}

	// ============ ayudantes ============

	private UsbManager manager() {
		return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Returns the first listed device with a matching interface; abrir repeats the match to choose
	 * the interface.
	 */
	private UsbDevice buscarLector() {
		UsbManager um = manager();
		if (um == null) return null;
		for (UsbDevice d : um.getDeviceList().values()) {
			for (int i = 0; i < d.getInterfaceCount(); i++) {
				UsbInterface itfc = d.getInterface(i);
				if (itfc.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
					&& itfc.getInterfaceSubclass() == 0x06
					&& itfc.getInterfaceProtocol() == 0x50) return d;
			}
		}
		return null;
	}

	private void cerrarTodo() {
		// Release comes before close, and each step has its own try so one failure does not skip
		// the rest.
		try { if (con != null && iface != null) con.releaseInterface(iface); } catch (Exception ignorar) {}
		try { if (con != null) con.close(); } catch (Exception ignorar) {}
		con = null; iface = null; epIn = null; epOut = null; bloques = 0;
	}

	private long bajar(String url, File destino) throws Exception {
		String actual = url;
		// Up to six requests, so five redirects are followed; a sixth 3xx ends the loop with an
		// exception.
		for (int intento = 0; intento < 6; intento++) {
			HttpURLConnection c = (HttpURLConnection) new URL(actual).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setConnectTimeout(20000);
			c.setReadTimeout(30000);
			int codigo = c.getResponseCode();
			if (codigo >= 300 && codigo < 400) {
				// Location may be relative, so it is resolved against the current URL.
				actual = new URL(new URL(actual), c.getHeaderField("Location")).toString();
				c.disconnect();
				continue;
			}
			if (codigo != HttpURLConnection.HTTP_OK) {
				c.disconnect();
				throw new Exception("La descarga respondió " + codigo);
			}
			// -1 when the server sends no length; progress events are then skipped.
			long contenido = c.getContentLengthLong();
			long total = 0;
			try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(destino)) {
				byte[] buf = new byte[TROZO];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					total += n;
					if (contenido > 0) progreso("bajando", total / (double) contenido);
				}
			}
			// Returns the bytes actually read, not the advertised length.
			return total;
		}
		throw new Exception("Demasiadas redirecciones.");
	}

	private static int leerLleno(InputStream in, byte[] buf) throws IOException {
		int total = 0, n;
		while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) total += n;
		return total;
	}

	private static String sha256DeArchivo(File f) throws IOException, NoSuchAlgorithmException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		try (InputStream in = new FileInputStream(f)) {
			byte[] buf = new byte[TROZO];
			int n;
			while ((n = in.read(buf)) > 0) sha.update(buf, 0, n);
		}
		return hex(sha.digest());
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		// Each byte gives two lowercase hex digits, so a 32-byte digest becomes the 64 characters
		// grabar expects.
		for (byte b : bytes) s.append(String.format("%02x", b));
		return s.toString();
	}

	private void progreso(String fase, double fraccion) {
		JSObject evento = new JSObject();
		evento.put("fase", fase);
		// Clamped to 0 through 1 before sending.
		evento.put("fraccion", Math.max(0, Math.min(1, fraccion)));
		notifyListeners("sdProgreso", evento);
	}
}
