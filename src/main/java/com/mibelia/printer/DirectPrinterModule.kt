/*
 * Sends ready-made print data from a React Native app to printers over Bluetooth RFCOMM, raw TCP,
 * USB bulk transfer or IPP over HTTP. It also lists bonded Bluetooth devices and attached USB
 * printers, scans local subnets for open printer ports, tests connections and turns images into
 * 1-bit raster rows. Payloads arrive from JavaScript as Base64 and are decoded just before
 * sending. Only the IPP path builds its own data: renderPdfToPwgRaster and packBitsRow turn a PDF
 * into PWG raster pages, which are then wrapped in an IPP Print-Job request. Blocking work runs on
 * the shared cached executor, and results come back through the Promise as true, an array or a
 * map, or as a rejection with a method-specific error code.
 */
package com.mibelia.printer

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps no per-call state besides the executor, so concurrent calls on different transports share
 * no sockets or connections.
 */
class DirectPrinterModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * In a cached pool each blocking print, test or scan call gets a worker thread, reusing idle
     * ones and creating new ones when all are busy. The bridge thread therefore returns at once,
     * and the result arrives later through the Promise.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord in both printBluetooth and
     * testConnection, so both connect to the same service record.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * JavaScript reaches this module as NativeModules.DirectPrinter, so renaming this string
     * breaks every caller on that side.
     */
    override fun getName(): String {
        return "DirectPrinter"
    }

    /**
     * Prefers the adapter from the BluetoothManager system service and falls back to the
     * deprecated global default adapter. It returns null on devices without Bluetooth, which
     * callers turn into an empty list or an error.
     */
    private fun getBluetoothAdapter(): BluetoothAdapter? {
        val bluetoothManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return bluetoothManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * From Android 12 (VERSION_CODES.S), connecting and reading bonded devices need the runtime
     * BLUETOOTH_CONNECT grant, while older releases use the install-time BLUETOOTH permission.
     * This only checks the grant and never requests it.
     */
    private fun checkBluetoothPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Runs on the calling bridge thread because it only reads the bonded set. A device without
     * Bluetooth resolves an empty array rather than an error, while a missing permission rejects
     * with PERMISSION_DENIED. Each entry holds the name ("Unknown Device" when the system has
     * none), the MAC address, the fixed type "bluetooth" and the raw bond-state integer.
     */
    @ReactMethod
    fun getBondedBluetoothDevices(promise: Promise) {
        try {
            val bluetoothAdapter = getBluetoothAdapter()
            if (bluetoothAdapter == null) {
                promise.resolve(Arguments.createArray())
                return
            }

            if (!checkBluetoothPermission()) {
                promise.reject(
                    "PERMISSION_DENIED",
                    "Bluetooth permission not granted. Please allow Bluetooth permission in Settings."
                )
                return
            }

            val bondedDevices = bluetoothAdapter.bondedDevices
            val devicesArray = Arguments.createArray()
            for (device in bondedDevices) {
                val deviceMap = Arguments.createMap()
                deviceMap.putString("name", device.name ?: "Unknown Device")
                deviceMap.putString("address", device.address)
                deviceMap.putString("type", "bluetooth")
                deviceMap.putInt("bondState", device.bondState)
                devicesArray.pushMap(deviceMap)
            }
            promise.resolve(devicesArray)
        } catch (e: Exception) {
            promise.reject("BLUETOOTH_ERROR", e.message, e)
        }
    }

    /**
     * Connects an RFCOMM socket, writes the decoded bytes in paced chunks, waits, then resolves
     * true. It tries the secure service-record socket first and then a channel-1 socket from the
     * hidden createRfcommSocket method. Any failure rejects with PRINT_BLUETOOTH_ERROR, and the
     * finally block closes whichever socket is held.
     */
    @ReactMethod
    fun printBluetooth(macAddress: String, base64Data: String, timeoutMs: Int, promise: Promise) {
        executor.execute {
            var socket: BluetoothSocket? = null
            try {
                val bluetoothAdapter = getBluetoothAdapter()
                if (bluetoothAdapter == null) {
                    throw Exception("Bluetooth adapter not available on this device")
                }
                if (!bluetoothAdapter.isEnabled) {
                    throw Exception("Bluetooth is disabled. Please turn on Bluetooth.")
                }

                if (!checkBluetoothPermission()) {
                    throw Exception("Bluetooth permission not granted.")
                }

                // getRemoteDevice throws IllegalArgumentException for a malformed MAC address,
                // which the outer catch turns into a rejection.
                val device = bluetoothAdapter.getRemoteDevice(macAddress)
                // A running discovery scan slows RFCOMM connects, so it is stopped before
                // connecting.
                bluetoothAdapter.cancelDiscovery()

                // Invalid Base64 throws IllegalArgumentException here, so the call rejects before
                // any socket is created.
                val data = Base64.decode(base64Data, Base64.DEFAULT)

                // --- Attempt 1: Secure standard SPP connection ---
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    // connect blocks until the link is up or fails, and that failure is what
                    // triggers the fallback below.
                    socket.connect()
                } catch (e: Exception) {
                    // --- Attempt 2: Reflection fallback on RFCOMM channel 1 ---
                    // The first socket is closed before the fallback replaces it.
                    try {
                        socket?.close()
                    } catch (ignored: Exception) {
                        // Ignore
                    }
                    try {
                        // javaPrimitiveType selects the createRfcommSocket(int) overload. If the
                        // lookup or invoke throws, the call rejects with the e2 message.
                        val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        socket = method.invoke(device, 1) as BluetoothSocket
                        socket.connect()
                    } catch (e2: Exception) {
                        throw Exception("Failed to connect to Bluetooth printer: ${e2.message}")
                    }
                }

                if (socket == null) {
                    throw Exception("Could not establish Bluetooth connection")
                }

                val outputStream = socket.outputStream

                // Send the data sequentially in 512-byte chunks
                val chunkSize = 512
                var offset = 0
                while (offset < data.size) {
                    // Example: 1,300 bytes go out as 512, 512 and 276, with a 25 ms pause after
                    // each of the first two chunks and none after the last.
                    val sizeToWrite = minOf(chunkSize, data.size - offset)
                    outputStream.write(data, offset, sizeToWrite)
                    // Flushing every chunk pushes it onto the link before the pause, so the
                    // printer receives paced bursts rather than one large write.
                    outputStream.flush()
                    offset += sizeToWrite
                    if (offset < data.size) {
                        // Short 25ms pause between chunks
                        try {
                            Thread.sleep(25)
                        } catch (e: InterruptedException) {
                            // Ignore
                        }
                    }
                }

                // Wait before closing the socket, scaled to the data size (800 ms to 3.5 s)
                val sleepMs = Math.max(800L, (data.size / 1000L) * 150L).coerceAtMost(3500L)
                // Worked values: 5,000 bytes give 5 × 150 = 750, raised to 800 ms, and 20,000
                // bytes give 3,000 ms. From 24,000 bytes the 3,600 ms result is cut to 3,500. The
                // division is integer, so 1,999 bytes count as 1.
                try {
                    Thread.sleep(sleepMs)
                } catch (e: InterruptedException) {
                    // Ignore
                }

                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("PRINT_BLUETOOTH_ERROR", e.message, e)
            } finally {
                try {
                    socket?.close()
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
    }

    /**
     * Sends the decoded bytes to a raw socket printer in one write and reads nothing back, so
     * success only means the bytes reached the TCP stack. A port of 0 or below means 9100, and a
     * timeout of 0 or below means 10,000 ms. The timeout bounds both the connect and, through
     * soTimeout, any blocking read.
     */
    @ReactMethod
    fun printTcp(host: String, port: Int, base64Data: String, timeoutMs: Int, promise: Promise) {
        executor.execute {
            var socket: java.net.Socket? = null
            try {
                val effectivePort = if (port > 0) port else 9100
                val effectiveTimeout = if (timeoutMs > 0) timeoutMs else 10000
                val data = Base64.decode(base64Data, Base64.DEFAULT)

                socket = java.net.Socket()
                socket.connect(java.net.InetSocketAddress(host, effectivePort), effectiveTimeout)
                socket.soTimeout = effectiveTimeout

                val outputStream = socket.getOutputStream()
                outputStream.write(data)
                outputStream.flush()

                // Short pause before the socket is closed
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    // Ignore
                }

                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("PRINT_TCP_ERROR", "Could not connect to printer at $host:$port: ${e.message}", e)
            } finally {
                try {
                    socket?.close()
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Stores value most significant byte first. Example: 2479 = 0x000009AF writes 00 00 09 AF from
     * offset to offset + 3, and negative values keep their two's-complement bytes.
     */
    private fun writeInt32BE(buffer: ByteArray, offset: Int, value: Int) {
        buffer[offset] = ((value shr 24) and 0xFF).toByte()
        buffer[offset + 1] = ((value shr 16) and 0xFF).toByte()
        buffer[offset + 2] = ((value shr 8) and 0xFF).toByte()
        buffer[offset + 3] = (value and 0xFF).toByte()
    }

    /**
     * Copies at most 63 bytes, so in the zero-filled header the byte at offset + 63 stays zero
     * after the text. Characters outside US-ASCII become '?' during encoding.
     */
    private fun writeStringAscii(buffer: ByteArray, offset: Int, text: String) {
        val bytes = text.toByteArray(Charsets.US_ASCII)
        val length = minOf(bytes.size, 63)
        System.arraycopy(bytes, 0, buffer, offset, length)
    }

    /**
     * This encodes one row pixel by pixel, as PWG raster counts whole pixels of bytesPerPixel
     * bytes. A run of 3 to 128 equal pixels becomes a count byte of runLen − 1, then the pixel.
     * Anything else becomes a literal: a count byte of 257 − litLen followed by up to 128 raw
     * pixels. An empty row writes nothing.
     */
    private fun packBitsRow(src: ByteArray, out: java.io.OutputStream, bytesPerPixel: Int = 3) {
        // rowLen counts whole pixels only, so trailing bytes that do not fill a pixel are never
        // written.
        val rowLen = src.size / bytesPerPixel
        // same compares all bytesPerPixel bytes of pixels a and b, so a run needs identical red,
        // green and blue.
        fun same(a: Int, b: Int): Boolean {
            for (i in 0 until bytesPerPixel) {
                if (src[a * bytesPerPixel + i] != src[b * bytesPerPixel + i]) return false
            }
            return true
        }
        var p = 0
        while (p < rowLen) {
            var runLen = 1
            // Counts how many pixels from p repeat pixel p, stopping at the row end or at 128, the
            // longest run one count byte can hold (127 + 1).
            while (p + runLen < rowLen && runLen < 128 && same(p + runLen, p)) {
                runLen++
            }
            // Example: four white pixels, then a black and a red one, encode as 03 FFFFFF FF
            // 000000 FF0000. The four white pixels give 4 − 1 = 3, and the two literals give
            // 257 − 2 = 255.
            if (runLen >= 3) {
                out.write(runLen - 1)
                out.write(src, p * bytesPerPixel, bytesPerPixel)
                p += runLen
                continue
            }
            var litLen = 0
            // A literal stops just before three equal pixels, so that run is emitted as a repeat
            // on the next pass.
            while (p + litLen < rowLen && litLen < 128) {
                if (p + litLen + 2 < rowLen &&
                    same(p + litLen, p + litLen + 1) &&
                    same(p + litLen, p + litLen + 2)
                ) {
                    break
                }
                litLen++
            }
            if (litLen > 0) {
                // A single literal pixel gives 256, written as 0: that pixel once.
                out.write((257 - litLen) and 0xFF)
                // A full literal of 128 pixels writes 257 − 128 = 129 (0x81) followed by 384 raw
                // bytes. With 130 distinct pixels, the next pass writes the last 2.
                out.write(src, p * bytesPerPixel, litLen * bytesPerPixel)
                p += litLen
            } else {
                out.write(0)
                out.write(src, p * bytesPerPixel, bytesPerPixel)
                p += 1
            }
        }
    }

    /**
     * Renders every page at dpi into a white 24-bit RGB bitmap and returns a single in-memory PWG
     * raster stream. Each page gets a 1796-byte header, then each row as a zero byte plus the
     * packBitsRow output. Renderer and descriptor are closed in finally even when rendering fails.
     * An A4 page of 595 × 842 points at 300 dpi becomes 2479 × 3508 pixels, a bitmap of about 34.8
     * MB.
     */
    private fun renderPdfToPwgRaster(pdfFile: File, dpi: Int = 300): ByteArray {
        val fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
        // A file that is not a readable PDF fails here, and its descriptor is closed before the
        // error goes on.
        val renderer = try { PdfRenderer(fd) } catch (e: Exception) { fd.close(); throw e }
        val pageCount = renderer.pageCount
        val outBytes = ByteArrayOutputStream()

        // The sync word is written once, before the first page header, and pages follow back to
        // back with no separator.
        outBytes.write('R'.code)
        outBytes.write('a'.code)
        outBytes.write('S'.code)
        outBytes.write('2'.code)

        try {
            for (pageIndex in 0 until pageCount) {
                val page = renderer.openPage(pageIndex)
                val pdfWidth = page.width
                val pdfHeight = page.height

                // Page sizes are in points (1/72 inch), so pixels = points × dpi / 72, rounded;
                // 595 × 300 / 72 = 2479.17 gives 2479.
                val widthPx = Math.round(pdfWidth * dpi / 72.0f)
                val heightPx = Math.round(pdfHeight * dpi / 72.0f)

                val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                // PdfRenderer draws only page content. Without this fill, untouched pixels stay
                // transparent with colour 0, and the RGB extraction below would send them as
                // black.
                bmp.eraseColor(android.graphics.Color.WHITE)
                
                // With a null clip and a null transform the page fills the whole bitmap.
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                // PdfRenderer allows only one open page at a time, so the page must be closed
                // before the next openPage.
                page.close()

                // Header bytes not written below stay zero. The fixed offsets carry the dpi twice,
                // the page size in points, the pixel width and height (each at two places), 8 bits
                // per colour, 24 bits per pixel, bytesPerLine and the PDF page count. The page
                // count is repeated on every page. The A4 media name is used whatever the page
                // size.
                val header = ByteArray(1796)
                writeStringAscii(header, 0, "PwgRaster")

                writeInt32BE(header, 276, dpi)
                writeInt32BE(header, 280, dpi)
                writeInt32BE(header, 340, 1)
                writeInt32BE(header, 352, pdfWidth)
                writeInt32BE(header, 356, pdfHeight)

                writeInt32BE(header, 372, widthPx)
                writeInt32BE(header, 376, heightPx)
                writeInt32BE(header, 384, 8)
                writeInt32BE(header, 388, 24)

                // Three bytes per pixel with no padding, so 2479 pixels give 7437 bytes per line.
                val bytesPerLine = 3 * widthPx
                writeInt32BE(header, 392, bytesPerLine)
                writeInt32BE(header, 396, 0)
                writeInt32BE(header, 400, 19)
                writeInt32BE(header, 420, 3)

                writeInt32BE(header, 452, pageCount)
                writeInt32BE(header, 456, 1)
                writeInt32BE(header, 460, 1)

                writeInt32BE(header, 472, widthPx)
                writeInt32BE(header, 476, heightPx)
                writeStringAscii(header, 1732, "iso_a4_210x297mm")

                outBytes.write(header)

                // Both buffers are reused for every row of the page, so only one row of RGB exists
                // at a time besides the bitmap.
                val lineRgb = ByteArray(bytesPerLine)
                val pixels = IntArray(widthPx)

                for (y in 0 until heightPx) {
                    // getPixels returns ARGB ints, and the shifts below keep red, green and blue
                    // and drop alpha.
                    bmp.getPixels(pixels, 0, widthPx, 0, y, widthPx, 1)
                    var di = 0
                    for (x in 0 until widthPx) {
                        val color = pixels[x]
                        lineRgb[di++] = ((color shr 16) and 0xFF).toByte()
                        lineRgb[di++] = ((color shr 8) and 0xFF).toByte()
                        lineRgb[di++] = (color and 0xFF).toByte()
                    }

                    outBytes.write(0) // Prefix byte before each packed row
                    // An all-white 2479-pixel row encodes as 19 runs of 128 pixels plus a run of
                    // 47, which is 80 bytes after the repeat byte.
                    packBitsRow(lineRgb, outBytes)
                }

                // Recycling frees this page's pixel memory before the next page allocates its
                // bitmap, so only one page bitmap is live at a time.
                bmp.recycle()
            }
        } finally {
            try {
                renderer.close()
            } catch (e: Exception) { }
            try {
                fd.close()
            } catch (e: Exception) { }
        }
        return outBytes.toByteArray()
    }

    @ReactMethod
    fun printIpp(host: String, port: Int, printerPath: String, pdfBase64OrPath: String, jobName: String, promise: Promise) {
        executor.execute {
            var tempPdfFile: File? = null
            try {
                val effectivePort = if (port > 0) port else 631
                var effectivePath = printerPath
                // A path without a leading slash gets one, so "ipp/print" becomes "/ipp/print" in
                // both the URL and printer-uri.
                if (!effectivePath.startsWith("/")) {
                    effectivePath = "/$effectivePath"
                }

                val urlString = "http://${host}:${effectivePort}${effectivePath}"
                var input = pdfBase64OrPath
                if (input.startsWith("file://")) {
                    input = input.substring(7)
                }

                // Prepare PDF File on disk
                val pdfFile: File = if (input.startsWith("/") && File(input).exists()) {
                    // An existing absolute path is used as is. A string over 500 characters with
                    // no slash or backslash is treated as Base64 and written to a temp file.
                    // Otherwise an existing path is used, and anything else is decoded from the
                    // original argument. Base64 containing '/' takes that last branch.
                    File(input)
                } else if (input.length > 500 && !input.contains("/") && !input.contains("\\")) {
                    // tempPdfFile is set before writing, so the finally block deletes the file
                    // even when decoding or writing fails.
                    val tempFile = File.createTempFile("invoicer_print_", ".pdf", reactContext.cacheDir)
                    tempPdfFile = tempFile
                    tempFile.writeBytes(Base64.decode(input, Base64.DEFAULT))
                    tempFile
                } else {
                    val file = File(input)
                    if (!file.exists()) {
                        val tempFile = File.createTempFile("invoicer_print_", ".pdf", reactContext.cacheDir)
                        tempPdfFile = tempFile
                        tempFile.writeBytes(Base64.decode(pdfBase64OrPath, Base64.DEFAULT))
                        tempFile
                    } else {
                        file
                    }
                }

                // An empty file is rejected here, before PdfRenderer sees it. A non-empty file
                // that is not a PDF fails inside renderPdfToPwgRaster instead.
                if (!pdfFile.exists() || pdfFile.length() == 0L) {
                    throw Exception("PDF file is invalid or empty")
                }

                // Render PDF page to PWG bitmap rasters
                val rasterBytes = renderPdfToPwgRaster(pdfFile, 300)

                // Build IPP Print-Job request payload
                val ippPayload = ByteArrayOutputStream()

                // 1. IPP header (version 1.1, Print-Job operation 0x0002, request ID 1)
                ippPayload.write(0x01)
                ippPayload.write(0x01)
                ippPayload.write(0x00)
                ippPayload.write(0x02)
                ippPayload.write(0x00)
                ippPayload.write(0x00)
                ippPayload.write(0x00)
                ippPayload.write(0x01)

                // Encodes one attribute in this order: value tag, two-byte big-endian name length,
                // UTF-8 name, two-byte value length, UTF-8 value. Example: attributes-charset =
                // utf-8 gives 47, 00 12, the 18 name bytes, 00 05 and the 5 value bytes. Lengths
                // above 65,535 keep only their low 16 bits.
                fun writeAttribute(tag: Int, name: String, value: String) {
                    ippPayload.write(tag)
                    val nameBytes = name.toByteArray(Charsets.UTF_8)
                    ippPayload.write((nameBytes.size shr 8) and 0xFF)
                    ippPayload.write(nameBytes.size and 0xFF)
                    ippPayload.write(nameBytes)
                    val valueBytes = value.toByteArray(Charsets.UTF_8)
                    ippPayload.write((valueBytes.size shr 8) and 0xFF)
                    ippPayload.write(valueBytes.size and 0xFF)
                    ippPayload.write(valueBytes)
                }

                // Operation Attributes (tag 0x01)
                ippPayload.write(0x01)
                // IPP requires attributes-charset and attributes-natural-language first and in
                // this order, so any new operation attribute goes after them.
                writeAttribute(0x47, "attributes-charset", "utf-8")
                writeAttribute(0x48, "attributes-natural-language", "en-us")
                // The printer-uri names host and path but no port, whatever port the HTTP request
                // uses.
                writeAttribute(0x45, "printer-uri", "ipp://${host}${effectivePath}")
                writeAttribute(0x42, "requesting-user-name", "Invoicer")
                // An empty jobName falls back to "Invoice".
                writeAttribute(0x42, "job-name", if (jobName.isNotEmpty()) jobName else "Invoice")
                writeAttribute(0x49, "document-format", "image/pwg-raster")

                // 2. End of attributes (tag 0x03)
                ippPayload.write(0x03)

                // 3. PWG Raster page image data
                ippPayload.write(rasterBytes)

                // The whole request is built in memory first, so its exact size is known for
                // fixed-length streaming. A blank A4 page at 300 dpi gives 3508 rows of 1 + 80
                // bytes, which is 284,148 bytes of row data.
                val requestBytes = ippPayload.toByteArray()

                // Send IPP Request via POST over HTTP
                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 45000 // Allow up to 45 seconds to read the printer response
                conn.setRequestProperty("User-Agent", "Invoicer/1.0 (Mobile)")
                conn.setRequestProperty("Content-Type", "application/ipp")
                // Fixed-length mode sends a Content-Length of requestBytes.size and streams the
                // body. Writing any other number of bytes makes the connection throw.
                conn.setFixedLengthStreamingMode(requestBytes.size)

                val os = conn.outputStream
                os.write(requestBytes)
                os.flush()
                os.close()

                // Reading responseCode completes the exchange and waits up to the 45 s read
                // timeout for the printer's answer.
                val responseCode = conn.responseCode
                if (responseCode in 200..299) {
                    // Parse IPP response status code (bytes 2-3)
                    val responseStream = conn.inputStream
                    val responseBytes = responseStream.readBytes()
                    responseStream.close()

                    if (responseBytes.size >= 4) {
                        // An IPP response starts with two version bytes, then the status. "and"
                        // and "shl" have equal precedence and apply left to right, so the high
                        // byte is masked before the shift: 04 0A gives 0x040A. A body under four
                        // bytes, or a status from 0x0002 to 0x00FF, still resolves true below.
                        val status = (responseBytes[2].toInt() and 0xFF shl 8) or (responseBytes[3].toInt() and 0xFF)
                        if (status == 0x0000 || status == 0x0001) {
                            promise.resolve(true)
                            return@execute
                        }
                        // The other successful statuses end at 0x00FF. Anything above is an error,
                        // such as 0x040A for an unsupported document format.
                        if (status > 0x00FF) {
                            throw Exception("Printer IPP status 0x%04X".format(status))
                        }
                    }
                    promise.resolve(true)
                } else {
                    // Any non-2xx HTTP answer rejects with its status code and message.
                    throw Exception("Printer HTTP response $responseCode: ${conn.responseMessage}")
                }

            } catch (e: Exception) {
                promise.reject("PRINT_IPP_ERROR", "IPP print error to $host:$port: ${e.message}", e)
            } finally {
                try {
                    tempPdfFile?.delete()
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Runs on the bridge thread and only reads the attached-device list, opening no connection.
     * Without a USB service it resolves an empty array. Each entry's deviceId is the key printUsb
     * looks devices up by. productName falls back to "USB Printer" and manufacturerName to an
     * empty string when null.
     */
    @ReactMethod
    fun listUsbPrinters(promise: Promise) {
        try {
            val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as? UsbManager
            val devicesArray = Arguments.createArray()
            if (usbManager != null) {
                // A device is listed if any of its interfaces, or the device itself, reports the
                // printer class.
                for (device in usbManager.deviceList.values) {
                    var isPrinter = false
                    for (i in 0 until device.interfaceCount) {
                        val usbInterface = device.getInterface(i)
                        if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                            isPrinter = true
                            break
                        }
                    }
                    if (isPrinter || device.deviceClass == UsbConstants.USB_CLASS_PRINTER) {
                        val map = Arguments.createMap()
                        map.putInt("deviceId", device.deviceId)
                        map.putString("deviceName", device.deviceName)
                        map.putInt("vendorId", device.vendorId)
                        map.putInt("productId", device.productId)
                        map.putString("productName", device.productName ?: "USB Printer")
                        map.putString("manufacturerName", device.manufacturerName ?: "")
                        devicesArray.pushMap(map)
                    }
                }
            }
            promise.resolve(devicesArray)
        } catch (e: Exception) {
            promise.reject("USB_LIST_ERROR", e.message, e)
        }
    }

    /**
     * Finds the attached device by deviceId and claims the interface that owns the first bulk OUT
     * endpoint. It then writes the decoded bytes in 4096-byte transfers. A timeoutMs of 0 or below
     * means 10,000 ms per transfer. A device without permission rejects on that call after the
     * system dialog is shown.
     */
    @ReactMethod
    fun printUsb(deviceId: Int, base64Data: String, timeoutMs: Int, promise: Promise) {
        executor.execute {
            try {
                val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as? UsbManager
                if (usbManager == null) {
                    throw Exception("USB service not available")
                }

                var device: android.hardware.usb.UsbDevice? = null
                for (d in usbManager.deviceList.values) {
                    if (d.deviceId == deviceId) {
                        device = d
                        break
                    }
                }

                if (device == null) {
                    throw Exception("USB Printer device ID $deviceId not found")
                }

                // Ask for USB permission if not already granted
                if (!usbManager.hasPermission(device)) {
                    // No receiver for this action is registered in this module, so a grant is only
                    // seen by a later hasPermission check. From Android 12 a PendingIntent must
                    // state its mutability, hence FLAG_IMMUTABLE.
                    val permissionIntent = Intent("com.mibelia.USB_PERMISSION")
                    val flags = PendingIntent.FLAG_IMMUTABLE
                    val pi = PendingIntent.getBroadcast(reactContext, 0, permissionIntent, flags)
                    usbManager.requestPermission(device, pi)
                    // We will ask the user to click print again if permission isn't yet granted
                    throw Exception("USB permission requested. Please tap Allow on the dialog and print again.")
                }

                val connection = usbManager.openDevice(device)
                if (connection == null) {
                    throw Exception("Could not open USB connection to printer")
                }

                var writeInterface: android.hardware.usb.UsbInterface? = null
                var writeEndpoint: android.hardware.usb.UsbEndpoint? = null

                // Takes the first bulk OUT endpoint in interface order, whatever the interface
                // class. The inner break ends the endpoint scan, and the check below ends the
                // interface scan.
                for (i in 0 until device.interfaceCount) {
                    val iface = device.getInterface(i)
                    for (j in 0 until iface.endpointCount) {
                        val endpoint = iface.getEndpoint(j)
                        if (endpoint.direction == UsbConstants.USB_DIR_OUT &&
                            endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            writeInterface = iface
                            writeEndpoint = endpoint
                            break
                        }
                    }
                    if (writeEndpoint != null) {
                        break
                    }
                }

                if (writeInterface == null || writeEndpoint == null) {
                    connection.close()
                    throw Exception("Could not find OUT bulk endpoint on USB printer")
                }

                // force = true detaches a kernel driver bound to the interface so this app can
                // write to it.
                connection.claimInterface(writeInterface, true)

                val data = Base64.decode(base64Data, Base64.DEFAULT)
                val bulkTransferTimeout = if (timeoutMs > 0) timeoutMs else 10000

                // Send in 4096-byte chunks
                val chunkSize = 4096
                var offset = 0
                // Example: 10,000 bytes go out as 4096, 4096 and 1808, and each transfer waits up
                // to bulkTransferTimeout. A negative result means the transfer failed, and the
                // interface is released and the connection closed before rejecting.
                while (offset < data.size) {
                    val len = minOf(chunkSize, data.size - offset)
                    val sentBytes = connection.bulkTransfer(writeEndpoint, data.copyOfRange(offset, offset + len), len, bulkTransferTimeout)
                    if (sentBytes < 0) {
                        connection.releaseInterface(writeInterface)
                        connection.close()
                        throw Exception("Failed to write data to USB printer (result: $sentBytes)")
                    }
                    offset += len
                }

                connection.releaseInterface(writeInterface)
                connection.close()
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("PRINT_USB_ERROR", e.message, e)
            }
        }
    }

    /**
     * Only checks that a connection opens, then closes it without sending anything. The type is
     * matched case-insensitively. "system" resolves at once, "ipp" tries TCP on port 631 by
     * default and the TCP aliases try 9100 by default. "bluetooth" opens and closes a secure
     * RFCOMM socket. TCP connects time out after 5 s. An unknown type rejects with TEST_ERROR, and
     * failures reject with TEST_FAILED.
     */
    @ReactMethod
    fun testConnection(type: String, target: String, port: Int, promise: Promise) {
        executor.execute {
            try {
                val normalizedType = type.lowercase(Locale.ROOT)
                if (normalizedType == "system") {
                    promise.resolve(true)
                    return@execute
                }

                if (normalizedType == "ipp") {
                    val effectivePort = if (port > 0) port else 631
                    val socket = java.net.Socket()
                    socket.connect(java.net.InetSocketAddress(target, effectivePort), 5000)
                    socket.close()
                    promise.resolve(true)
                    return@execute
                }

                // tcp, raw_tcp and network are aliases, and target may be a host name or an
                // address.
                if (normalizedType == "tcp" || normalizedType == "raw_tcp" || normalizedType == "network") {
                    val resolvedPort = if (port > 0) port else 9100
                    try {
                        val socket = java.net.Socket()
                        socket.connect(java.net.InetSocketAddress(target, resolvedPort), 5000)
                        socket.close()
                        promise.resolve(true)
                    } catch (e: Exception) {
                        // Fall back to the IPP port 631 when port 9100 fails
                        if (resolvedPort == 9100) {
                            // The fallback runs only when the port in use is 9100, whether passed
                            // in or defaulted from 0 or below. Any other port rethrows the first
                            // failure. If 631 also fails, the original 9100 error is the one
                            // reported.
                            try {
                                val socket2 = java.net.Socket()
                                socket2.connect(java.net.InetSocketAddress(target, 631), 5000)
                                socket2.close()
                                // Socket 631 succeeded! Resolve true.
                                promise.resolve(true)
                                return@execute
                            } catch (ex2: Exception) {
                                // Both failed
                            }
                        }
                        throw e
                    }
                } else if (normalizedType == "bluetooth") {
                    val bluetoothAdapter = getBluetoothAdapter()
                    if (bluetoothAdapter == null) {
                        throw Exception("Bluetooth not available")
                    }
                    // Only the service-record socket is tried here, with no channel-1 fallback. A
                    // printer that printBluetooth reaches through that fallback can still fail
                    // this test.
                    val device = bluetoothAdapter.getRemoteDevice(target)
                    val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    bluetoothAdapter.cancelDiscovery()
                    // The finally closes the socket whether connect succeeds or not, and a connect
                    // failure still reaches the TEST_FAILED rejection.
                    try {
                        socket.connect()
                    } finally {
                        socket.close()
                    }
                    promise.resolve(true)
                } else {
                    promise.reject("TEST_ERROR", "Unknown connection type $type")
                }
            } catch (e: Exception) {
                promise.reject("TEST_FAILED", "Connection failed: ${e.message}", e)
            }
        }
    }

    /**
     * Probes the priority host, then addresses .1 to .254 of each active non-loopback,
     * non-link-local IPv4 prefix. Each address is tried on port (default 9100) and also on 631,
     * using a 64-thread pool. It waits at most 4 s, then resolves whatever open ports were found
     * as host, port, name and type maps. Errors are swallowed, so it resolves with the results so
     * far.
     */
    @ReactMethod
    fun scanNetworkPrinters(port: Int, timeoutMs: Int, promise: Promise) {
        executor.execute {
            val resultsArray = Arguments.createArray()
            // Shared by all probes to skip an ip:port already taken. The synchronized wrapper
            // makes add atomic across the pool threads.
            val probedAddresses = java.util.Collections.synchronizedSet(mutableSetOf<String>())
            val scanPort = if (port > 0) port else 9100
            
            try {
                // Example: timeoutMs 2000 becomes 450, 300 stays 300 and 0 gives 350. At 450 ms,
                // the 508 probes of one prefix take about 8 rounds on 64 threads, roughly 3.6 s,
                // within the 4 s wait.
                val safeTimeout = if (timeoutMs > 0) minOf(timeoutMs, 450) else 350
                
                // 1. Priority host probed first (Wi-Fi Direct address)
                val priorityHosts = listOf(priorityHost())
                
                // 2. Discover active local subnets automatically
                val activeLocalPrefixes = mutableSetOf<String>()
                try {
                    val interfaces = NetworkInterface.getNetworkInterfaces()
                    while (interfaces != null && interfaces.hasMoreElements()) {
                        val networkInterface = interfaces.nextElement()
                        if (!networkInterface.isLoopback && networkInterface.isUp) {
                            val inetAddresses = networkInterface.inetAddresses
                            while (inetAddresses.hasMoreElements()) {
                                val inetAddress = inetAddresses.nextElement()
                                if (inetAddress is Inet4Address && !inetAddress.isLoopbackAddress) {
                                    val ipAddress = inetAddress.hostAddress
                                    if (ipAddress != null && ipAddress.contains(".") && !ipAddress.startsWith("127.") && !ipAddress.startsWith("169.254.")) {
                                        val prefix = ipAddress.substring(0, ipAddress.lastIndexOf(".") + 1)
                                        if (prefix != "192.168.49.") {
                                            activeLocalPrefixes.add(prefix)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Ignore interface exceptions
                }

                // 3. Fixed pool of 64 threads for probing
                val subnetThreadPool = Executors.newFixedThreadPool(64)

                // Scan priority hosts first
                for (host in priorityHosts) {
                    // Priority tasks are queued first, so in the fixed pool they start before any
                    // subnet probe, and they use the longer 1000 ms timeout.
                    subnetThreadPool.execute { probeHost(probedAddresses, safeTimeout, resultsArray, host, scanPort, true) }
                    if (scanPort != 631) {
                        subnetThreadPool.execute { probeHost(probedAddresses, safeTimeout, resultsArray, host, 631, true) }
                    }
                }

                // Scan active local subnets discovered from interfaces
                for (prefix in activeLocalPrefixes) {
                    // 254 hosts times two ports queue 508 tasks per prefix. With two active
                    // prefixes 1,016 are queued, and some may still be waiting when the 4 s wait
                    // ends.
                    for (i in 1..254) {
                        val hostIp = prefix + i
                        subnetThreadPool.execute { probeHost(probedAddresses, safeTimeout, resultsArray, hostIp, scanPort) }
                        if (scanPort != 631) {
                            subnetThreadPool.execute { probeHost(probedAddresses, safeTimeout, resultsArray, hostIp, 631) }
                        }
                    }
                }

                subnetThreadPool.shutdown()
                // shutdown accepts no new tasks but lets queued ones run. awaitTermination returns
                // when all finish or after 4 s, and its result is not checked, so the scan
                // resolves even while probes are still running.
                subnetThreadPool.awaitTermination(4, TimeUnit.SECONDS)

            } catch (e: Exception) {
                // Return results found so far
            }
            // The bridge reads the array as it is resolved, so this happens under the probes'
            // lock. A probe that finishes later is left out.
            synchronized(resultsArray) {
                promise.resolve(resultsArray)
            }
        }
    }

    /** The Wi-Fi Direct printer address; the setting directprinter.priorityHost may point it elsewhere. */
    private fun priorityHost(): String = System.getProperty("directprinter.priorityHost", "192.168.49.1")

    /**
     * Adds ip:port to probedAddresses and returns at once if it was already there, so each pair is
     * probed at most once per scan. A successful connect is closed immediately and adds a result
     * map under the resultsArray lock. Refused or timed-out connects add nothing. Port 631 is
     * reported as ipp and any other port as tcp.
     */
    private fun probeHost(probedAddresses: MutableSet<String>, safeTimeout: Int, resultsArray: com.facebook.react.bridge.WritableArray, ip: String, port: Int, isPriority: Boolean = false) {
        val key = "$ip:$port"
        if (!probedAddresses.add(key)) return
        try {
            val socket = java.net.Socket()
            val connectTimeout = if (isPriority) 1000 else safeTimeout
            socket.connect(java.net.InetSocketAddress(ip, port), connectTimeout)
            socket.close()
            
            synchronized(resultsArray) {
                val map = Arguments.createMap()
                map.putString("host", ip)
                map.putInt("port", port)
                map.putString("name", if (ip == priorityHost()) "Epson / Wi-Fi Direct Printer ($ip)" else "Printer ($ip)")
                map.putString("type", if (port == 631) "ipp" else "tcp")
                resultsArray.pushMap(map)
            }
        } catch (e: Exception) {
            // Port closed or timed out
        }
    }

    @ReactMethod
    fun convertImageToRaster(base64Image: String, maxWidth: Int, format: String, promise: Promise) {
        executor.execute {
            try {
                val bitmap = if (base64Image.startsWith("file://")) {
                    val filePath = base64Image.substring(7)
                    BitmapFactory.decodeFile(filePath) ?: throw Exception("Could not decode image from file: $filePath")
                } else if (base64Image.startsWith("/")) {
                    BitmapFactory.decodeFile(base64Image) ?: throw Exception("Could not decode image from file: $base64Image")
                } else {
                    var cleanBase64 = base64Image.trim()
                    if (cleanBase64.contains(",")) {
                        // A data URL such as "data:image/png;base64,AAAA" keeps only the text
                        // after the comma.
                        cleanBase64 = cleanBase64.substring(cleanBase64.indexOf(",") + 1)
                    }
                    val decodedBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size) ?: throw Exception("Could not decode image from base64")
                }

                val targetWidthBase = if (maxWidth > 0) minOf(maxWidth, bitmap.width) else bitmap.width
                // Rounding down to a multiple of 8 lets each row fill whole bytes, with 8 as the
                // minimum, and the height keeps the aspect ratio. Example: 1000 × 500 with
                // maxWidth 576 gives 576 × 288. A maxWidth of 0 keeps the image width.
                val width = maxOf(8, (targetWidthBase / 8) * 8)
                val height = maxOf(1, (bitmap.height * width) / bitmap.width)

                // Height cap: 160 px for escpos formats or widths up to 384, otherwise 400 px
                val isPosFormat = format.lowercase(Locale.ROOT).contains("escpos")
                // A maxWidth of 0 or below counts as at most 384 here, so it also gets the 160 px
                // cap.
                val maxSafeHeight = if (isPosFormat || maxWidth <= 384) 160 else 400

                var finalWidth = width
                var finalHeight = height
                if (finalHeight > maxSafeHeight) {
                    // Proportionally scale down width to keep aspect ratio when capping height
                    finalWidth = maxOf(8, (finalWidth * maxSafeHeight / finalHeight) / 8 * 8)
                    finalHeight = maxSafeHeight
                }

                // filter = true smooths the scaling before the threshold below decides each pixel.
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true)
                
                val widthBytes = finalWidth / 8
                val rasterBytes = ByteArray(widthBytes * finalHeight)

                for (y in 0 until finalHeight) {
                    for (bx in 0 until widthBytes) {
                        var byteVal = 0
                        for (bit in 0 until 8) {
                            val x = bx * 8 + bit
                            val pixel = scaledBitmap.getPixel(x, y)
                            val alpha = android.graphics.Color.alpha(pixel)
                            val red = android.graphics.Color.red(pixel)
                            val green = android.graphics.Color.green(pixel)
                            val blue = android.graphics.Color.blue(pixel)
                            
                            // Calculate luminance (Y = 0.299R + 0.587G + 0.114B)
                            val luminance = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()
                            
                            // A pixel is black if its alpha is at least 50 and it is darker than 140
                            if (alpha >= 50 && luminance < 140) {
                                // Bit 7 holds the leftmost pixel, so x = bx × 8 sets 0x80 and x =
                                // bx × 8 + 7 sets 0x01. Example: pure red (255, 0, 0) gives
                                // luminance 76 and prints black, gray 160 stays white, and any
                                // pixel with alpha under 50 stays white whatever its colour.
                                byteVal = byteVal or (1 shl (7 - bit))
                            }
                        }
                        // Rows follow one another at widthBytes bytes each, so byte (y, bx) sits
                        // at y × widthBytes + bx.
                        rasterBytes[y * widthBytes + bx] = byteVal.toByte()
                    }
                }

                val resultMap = Arguments.createMap()
                resultMap.putInt("width", finalWidth)
                resultMap.putInt("height", finalHeight)
                resultMap.putInt("widthBytes", widthBytes)
                // NO_WRAP keeps the Base64 on one line, without the newlines DEFAULT would insert.
                resultMap.putString("rasterBase64", Base64.encodeToString(rasterBytes, Base64.NO_WRAP))
                promise.resolve(resultMap)
            } catch (e: Exception) {
                promise.reject("IMAGE_CONVERSION_ERROR", e.message, e)
            }
        }
    }
}
