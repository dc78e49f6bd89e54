/*
 * Tests the DirectPrinter module through Host, calling its methods as JavaScript would and
 * checking each resolved value or reject code. Printers are imitated locally: Robolectric's
 * Bluetooth and USB shadows, loopback ServerSockets for raw TCP, and an HttpServer that answers as
 * an IPP printer. Documents are generated in the test, a PDF for IPP and PNGs for raster
 * conversion. USB writes go to RecordingUsbDeviceConnection, put in place by @Config. Socket
 * readers run on the background pool because host.call blocks the test thread until the promise
 * settles.
 */
package com.mibelia.printer

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Base64
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.mibelia.example.Host
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbDeviceConnection::class])
class DirectPrinterModuleTest {
  /**
   * Events and results are not printed.
   */
  private val host = Host {}
  private val app = host.application
  /**
   * Servers bind to the loopback address only, and the modules are sent to 127.0.0.1.
   */
  private val loopback = InetAddress.getLoopbackAddress()
  private val background = Executors.newCachedThreadPool()

  /**
   * The tests call host.call directly and never runCalls, so modules are invalidated here;
   * shutdownNow interrupts any reader still blocked.
   */
  @After
  fun tearDown() {
    host.modules.values.forEach { it.invalidate() }
    background.shutdownNow()
  }

  private fun call(method: String, vararg args: Any?) = host.call("DirectPrinter", method, *args)

  /**
   * NO_WRAP gives a single line with no line breaks.
   */
  private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

  @Suppress("UNCHECKED_CAST")
  private fun maps(value: Any?) = (value as ReadableArray).toArrayList().map { it as Map<String, Any?> }

  /**
   * Throws a NullPointerException if the Bluetooth service is absent.
   */
  private val bluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

  @Test
  fun getBondedBluetoothDevicesListsPairedDevicesAndNeedsPermission() {
    val named = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    shadowOf(named).setName("Receipt Printer")
    shadowOf(named).setBondState(BluetoothDevice.BOND_BONDED)
    // The second device gets neither a name nor a bond state, so the expected map takes whatever
    // bond state it reports and a fallback name.
    val unnamed = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")
    shadowOf(bluetoothAdapter).setBondedDevices(setOf(named, unnamed))

    // Sorting by address makes the check independent of the order of the bonded set.
    val devices = maps(call("getBondedBluetoothDevices").value).sortedBy { it["address"] as String }
    // 12 is Android's BluetoothDevice.BOND_BONDED, the state set on the named device.
    assertEquals(
      listOf(
        mapOf("name" to "Receipt Printer", "address" to "00:11:22:33:44:55", "type" to "bluetooth", "bondState" to 12),
        mapOf("name" to "Unknown Device", "address" to "66:77:88:99:AA:BB", "type" to "bluetooth", "bondState" to unnamed.bondState)
      ),
      devices
    )

    // Once BLUETOOTH_CONNECT, granted in Host's init, is withdrawn, the same call rejects.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    assertEquals("PERMISSION_DENIED", call("getBondedBluetoothDevices").code)
  }

  @Test
  fun printBluetoothSendsEveryChunkOverRfcomm() {
    val address = "00:11:22:33:44:55"
    // 1300 bytes whose values wrap through 0..255; the reader below waits for all of them, so
    // every write the module makes must reach the socket.
    val data = ByteArray(1300) { it.toByte() }
    shadowOf(bluetoothAdapter).setEnabled(true)
    val socket = ShadowBluetoothDevice.newInstance(address).createRfcommSocketToServiceRecord(UUID.randomUUID())
    // Started before the call, because the call blocks until the promise settles; readNBytes
    // returns once 1300 bytes arrived or the stream ended.
    val received = background.submit<ByteArray> { shadowOf(socket).outputStreamSink.readNBytes(data.size) }

    assertEquals(true, call("printBluetooth", address, base64(data), 3000).value)
    // get fails with a TimeoutException if the bytes never arrive within 5 s.
    assertArrayEquals(data, received.get(5, TimeUnit.SECONDS))

    // With the adapter off the same print rejects.
    shadowOf(bluetoothAdapter).setEnabled(false)
    assertEquals("PRINT_BLUETOOTH_ERROR", call("printBluetooth", address, base64(data), 3000).code)
  }

  @Test
  fun printTcpSendsBytesToRawPort() {
    val data = "Hello printer\n".toByteArray()
    // Port 0 takes any free port; the backlog of 1 is enough for one connection.
    ServerSocket(0, 1, loopback).use { server ->
      val received = background.submit<ByteArray> { server.accept().use { it.getInputStream().readBytes() } }
      assertEquals(true, call("printTcp", "127.0.0.1", server.localPort, base64(data), 3000).value)
      assertArrayEquals(data, received.get(5, TimeUnit.SECONDS))
    }
    // Binding and closing at once yields a port that nothing listens on, so the connection is
    // refused.
    val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
    assertEquals("PRINT_TCP_ERROR", call("printTcp", "127.0.0.1", closedPort, base64(data), 3000).code)
  }

  /** A PDF of two 72 × 36 pt pages, the first with its left half black. */
  private fun twoPagePdf(): ByteArray = PDDocument().use { doc ->
    repeat(2) { index ->
      val page = PDPage(PDRectangle(72f, 36f))
      doc.addPage(page)
      // A filled rectangle over x 0..36 pt, the left half of the page, in the default black.
      if (index == 0) PDPageContentStream(doc, page).use { it.addRect(0f, 0f, 36f, 36f); it.fill() }
    }
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
  }

  /**
   * Records the Content-Type and body of every request and answers each with the given HTTP status
   * and a minimal IPP response carrying ippStatus.
   */
  private fun ippServer(status: Int, requests: MutableList<Pair<String?, ByteArray>>, ippStatus: Int = 0): HttpServer =
    HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
      createContext("/") { exchange ->
        requests.add(exchange.requestHeaders.getFirst("Content-Type") to exchange.requestBody.readBytes())
        // IPP version 1.1, the status as two big-endian bytes (0x040A gives 0x04, 0x0A), request
        // id 1, then the end-of-attributes tag 3.
        val reply = byteArrayOf(1, 1, (ippStatus shr 8).toByte(), ippStatus.toByte(), 0, 0, 0, 1, 3)
        exchange.sendResponseHeaders(status, reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
      }
      start()
    }

  @Test
  fun printIppPostsPrintJobWithPwgRaster() {
    val requests = CopyOnWriteArrayList<Pair<String?, ByteArray>>()
    // HTTP 200 with IPP status 0, which is successful-ok.
    val server = ippServer(200, requests)
    try {
      // The path is given without a leading slash, yet the expected printer-uri has one slash and
      // no port.
      assertEquals(true, call("printIpp", "127.0.0.1", server.address.port, "ipp/print", base64(twoPagePdf()), "Receipt 7").value)
    } finally {
      server.stop(0)
    }
    // single also proves the module sent exactly one request.
    val (contentType, body) = requests.single()
    assertEquals("application/ipp", contentType)
    val input = DataInputStream(ByteArrayInputStream(body))
    // IPP 1.1, operation 0x0002 (Print-Job), request id 1, then 0x01 opening the operation
    // attributes group.
    assertEquals(0x0101, input.readShort().toInt())
    assertEquals(0x0002, input.readShort().toInt())
    assertEquals(1, input.readInt())
    assertEquals(0x01, input.read())
    val attributes = mutableListOf<Pair<String, String>>()
    // Each attribute is a value-tag byte (read but not checked), a two-byte name length and name,
    // and a two-byte value length and value; the tag 0x03 ends the group.
    while (true) {
      if (input.read() == 0x03) break
      val name = String(input.readNBytes(input.readShort().toInt()))
      attributes.add(name to String(input.readNBytes(input.readShort().toInt())))
    }
    // The list compares in order, so the attributes must come in this order and with no extras.
    assertEquals(
      listOf(
        "attributes-charset" to "utf-8",
        "attributes-natural-language" to "en-us",
        "printer-uri" to "ipp://127.0.0.1/ipp/print",
        "requesting-user-name" to "Invoicer",
        "job-name" to "Receipt 7",
        "document-format" to "image/pwg-raster"
      ),
      attributes
    )
    // The document begins with the PWG raster sync word.
    assertEquals("RaS2", String(input.readNBytes(4)))
    val raster = input.readAllBytes()
    // ISO_8859_1 maps each byte to one char, so string offsets are byte offsets; each match marks
    // a page header, the first right after the sync word.
    val headers = Regex("PwgRaster").findAll(String(raster, Charsets.ISO_8859_1)).map { it.range.first }.toList()
    assertEquals(2, headers.size)
    assertEquals(0, headers.first())
    for (start in headers) {
      // Each header is 1796 bytes; slice makes offsets count from its start, and ByteBuffer reads
      // big-endian by default.
      val header = ByteBuffer.wrap(raster, start, 1796).slice()
      fun int(offset: Int) = header.getInt(offset)
      // Both pages share the same numbers: 300 dpi, the 72 × 36 pt page, which at 300 dpi is 300 ×
      // 150 pixels, 8 bits per colour and 24 per pixel, so 300 × 3 = 900 bytes per line, and 2.
      assertEquals(listOf(300, 300), listOf(int(276), int(280)))
      assertEquals(listOf(72, 36, 300, 150), listOf(int(352), int(356), int(372), int(376)))
      assertEquals(listOf(8, 24, 900, 2), listOf(int(384), int(388), int(392), int(452)))
    }
    // Each row of the first page: a line repeat byte, then 150 black and 150 white pixels.
    val rows = DataInputStream(ByteArrayInputStream(raster, 1796, headers[1] - 1796))
    // 150 rows, since 36 pt at 300 dpi is 36 × 300 / 72 = 150.
    repeat(150) {
      // A line repeat byte of 0 means the row is used once.
      assertEquals(0, rows.read())
      assertEquals(List(150) { 0 } + List(150) { 0xFFFFFF }, pwgRow(rows, 300))
    }
    // Nothing is left over, so the first page's data ends exactly where the second header starts.
    assertEquals(0, rows.available())
  }

  /** One PWG raster row of 24-bit pixels: a count n below 128 repeats the next pixel n + 1 times, else 257 − n pixels follow. */
  private fun pwgRow(input: DataInputStream, width: Int): List<Int> {
    val pixels = mutableListOf<Int>()
    // Three bytes, high byte first: one unsigned byte, then an unsigned short, so white reads
    // 0xFFFFFF.
    fun pixel() = (input.readUnsignedByte() shl 16) or input.readUnsignedShort()
    // Stops once the row is full; a run that overshoots the width stays in the list and fails the
    // comparison. 150 black pixels could arrive as 127 (128 copies) then 21 (22 copies).
    while (pixels.size < width) {
      val n = input.readUnsignedByte()
      if (n < 128) pixel().let { p -> repeat(n + 1) { pixels.add(p) } } else repeat(257 - n) { pixels.add(pixel()) }
    }
    return pixels
  }

  @Test
  fun printIppRejectsMissingInputAndPrinterErrors() {
    // Empty document data rejects with the same code.
    assertEquals("PRINT_IPP_ERROR", call("printIpp", "127.0.0.1", 631, "/ipp/print", "", "").code)
    val server = ippServer(500, CopyOnWriteArrayList())
    try {
      val result = call("printIpp", "127.0.0.1", server.address.port, "/ipp/print", base64(twoPagePdf()), "")
      assertEquals("PRINT_IPP_ERROR", result.code)
      // The reject message carries the HTTP status.
      assertTrue(result.message, result.message!!.contains("HTTP response 500"))
    } finally {
      server.stop(0)
    }
    // HTTP 200 carrying IPP status 0x040A, client-error-document-format-not-supported.
    val refusing = ippServer(200, CopyOnWriteArrayList(), 0x040A)
    try {
      assertEquals("PRINT_IPP_ERROR", call("printIpp", "127.0.0.1", refusing.address.port, "/ipp/print", base64(twoPagePdf()), "").code)
    } finally {
      refusing.stop(0)
    }
  }

  /**
   * One interface of the given class with a bulk IN endpoint (0x81) and a bulk OUT endpoint
   * (0x01), each of 64-byte packets, in a single configuration.
   */
  private fun usbDevice(name: String, interfaceClass: Int): UsbDevice {
    val usbInterface = UsbInterface(0, 0, "iface", interfaceClass, 1, 2)
    usbInterface.setEndpoints(arrayOf(
      UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
      UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    ))
    val configuration = UsbConfiguration(1, "config", 0, 50)
    configuration.setInterfaces(arrayOf(usbInterface))
    return UsbDevice.Builder(
      name, 0x04b8, 0x0202, 0, 0, 0, "Maker", "Thermal Printer", "1.0",
      arrayOf(configuration), null, false, false, false, false, false
    ).build(IUsbSerialReader.Default())
  }

  @Test
  fun listUsbPrintersAndPrintUsbInChunks() {
    val manager = app.getSystemService(UsbManager::class.java)
    val printer = usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER)
    // Both devices are added with permission granted; only the first has the printer interface
    // class.
    shadowOf(manager).addOrUpdateUsbDevice(printer, true)
    shadowOf(manager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID), true)

    val listed = maps(call("listUsbPrinters").value)
    // The HID device is left out of the list.
    assertEquals(listOf(printer.deviceId to "Thermal Printer"), listed.map { it["deviceId"] to it["productName"] })

    // 9000 bytes split into 4096 + 4096 + 808, since 9000 − 2 × 4096 = 808.
    val data = ByteArray(9000) { (it * 7).toByte() }
    assertEquals(true, call("printUsb", printer.deviceId, base64(data), 1000).value)
    // The queue lives in the companion object, so it holds every transfer made in this JVM and is
    // never cleared.
    val chunks = RecordingUsbDeviceConnection.chunks
    assertEquals(listOf(4096, 4096, 808), chunks.map { it.size })
    // Joining the chunks in order gives back the data, so the pieces are neither reordered nor
    // altered.
    assertArrayEquals(data, chunks.fold(ByteArray(0)) { all, chunk -> all + chunk })

    // An unknown device id rejects.
    assertEquals("PRINT_USB_ERROR", call("printUsb", 4242, base64(data), 1000).code)
    // With permission revoked the print rejects, and the message says permission was requested.
    shadowOf(manager).revokePermission(printer, app.packageName)
    val denied = call("printUsb", printer.deviceId, base64(data), 1000)
    assertEquals("PRINT_USB_ERROR", denied.code)
    assertTrue(denied.message!!.startsWith("USB permission requested"))
  }

  @Test
  fun testConnectionByType() {
    // "system" resolves true with no host and port 0.
    assertEquals(true, call("testConnection", "system", "", 0).value)
    ServerSocket(631, 5, loopback).use {
      // Nothing listens on 9100, so "tcp" falls back to 631.
      assertEquals(true, call("testConnection", "tcp", "127.0.0.1", 0).value)
      assertEquals(true, call("testConnection", "ipp", "127.0.0.1", 0).value)
    }
    // The listener on 631 is closed by now, and "network" rejects with TEST_FAILED.
    assertEquals("TEST_FAILED", call("testConnection", "network", "127.0.0.1", 0).code)
    // Nothing is set up for Bluetooth, yet this address resolves true.
    assertEquals(true, call("testConnection", "bluetooth", "00:11:22:33:44:55", 0).value)
    // An unknown type rejects with TEST_ERROR, not TEST_FAILED.
    assertEquals("TEST_ERROR", call("testConnection", "serial", "127.0.0.1", 0).code)
  }

  @Test
  fun scanNetworkPrintersFindsPriorityHostOnScanPortAndIpp() {
    System.setProperty("directprinter.priorityHost", "127.0.0.1")
    try {
      ServerSocket(9100, 50, loopback).use {
        ServerSocket(631, 50, loopback).use {
          // Sorted by port, so the 631 entry comes first.
          val found = maps(call("scanNetworkPrinters", 9100, 300).value).sortedBy { it["port"] as Int }
          val name = "Epson / Wi-Fi Direct Printer (127.0.0.1)"
          // One entry per open port, both with the same name: 631 is typed "ipp", the scanned port
          // "tcp".
          assertEquals(
            listOf(
              mapOf("host" to "127.0.0.1", "port" to 631, "name" to name, "type" to "ipp"),
              mapOf("host" to "127.0.0.1", "port" to 9100, "name" to name, "type" to "tcp")
            ),
            found
          )
        }
      }
    } finally {
      System.clearProperty("directprinter.priorityHost")
    }
  }

  /** A PNG whose left half (to the given column) is black and the rest white. */
  private fun png(width: Int, height: Int, blackColumns: Int): ByteArray {
    // TYPE_INT_RGB has no alpha, so every pixel is opaque black or white.
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until width) for (y in 0 until height) {
      image.setRGB(x, y, if (x < blackColumns) Color.BLACK.rgb else Color.WHITE.rgb)
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
  }

  /**
   * Width, height and bytes per row of a conversion result.
   */
  private fun raster(value: Any?) = (value as ReadableMap).let {
    listOf(it.getInt("width"), it.getInt("height"), it.getInt("widthBytes"))
  }

  /**
   * Worked numbers for the tall image: 400 rows capped at 160 scales the width to 64 × 160 / 400 =
   * 25.6, and rounding down to a multiple of 8 gives 24, so 3 bytes per row.
   */
  @Test
  fun convertImageToRasterPacksDarkPixelsAsSetBits() {
    // The image goes in as a data URI; plain base64 and a file path are tried below.
    val dataUri = "data:image/png;base64," + base64(png(16, 4, 8))
    val result = call("convertImageToRaster", dataUri, 0, "escpos").value as ReadableMap
    // 16 pixels make 2 bytes per row.
    assertEquals(listOf(16, 4, 2), raster(result))
    val bits = Base64.decode(result.getString("rasterBase64"), Base64.DEFAULT)
    // 4 rows of 2 bytes: the first byte of each row covers the 8 black columns, all bits set
    // (0xFF, -1 as a Byte), and the second the white ones, 0.
    assertArrayEquals(ByteArray(8) { if (it % 2 == 0) -1 else 0 }, bits)

    // A file path: the width is rounded down to a multiple of 8 and the height follows.
    val file = File(app.cacheDir, "logo.png").apply { writeBytes(png(21, 7, 0)) }
    // 21 px rounds down to 16, and the height follows: 7 × 16 / 21 = 5.33, so 5 rows of 2 bytes.
    assertEquals(listOf(16, 5, 2), raster(call("convertImageToRaster", file.absolutePath, 0, "escpos").value))
    // A tall image is capped at 160 rows for escpos, its width shrinking to keep the ratio.
    assertEquals(listOf(24, 160, 3), raster(call("convertImageToRaster", base64(png(64, 400, 0)), 0, "escpos").value))
    // Bytes that are no image reject with IMAGE_CONVERSION_ERROR.
    assertEquals("IMAGE_CONVERSION_ERROR", call("convertImageToRaster", base64("not an image".toByteArray()), 0, "escpos").code)
  }
}

/** Robolectric's USB connection, recording each bulk transfer instead of piping it. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbDeviceConnection : ShadowUsbDeviceConnection() {
  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
    // Copies only the first length bytes, so later changes to the caller's buffer don't alter what
    // was recorded.
    chunks.add(buffer.copyOf(length))
    // Reports the whole length as written, so every transfer succeeds.
    return length
  }

  companion object {
    val chunks = LinkedBlockingQueue<ByteArray>()
  }
}
