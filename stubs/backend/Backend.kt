// Stand-in for the business's backend and its web panel, which can't be had here: an HTTP server
// on 127.0.0.1 at a free port, with its state in memory. It answers every PrironiaApi call of the
// app, serves what those answers point to (logo, receipts, update metadata and APK), and offers
// the panel's side to runs and tests: issue a pairing code, pay a charge, unlink a device, publish
// an update.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

class Backend(val businessName: String = "Panadería La Espiga", val min: Long = 1_000, val max: Long = 2_000_000) {
    class Device(val name: String, var fcmToken: String, var linked: Boolean = true)
    class Charge(val reference: String, val amount: Long, val concept: String?) {
        var payer: String? = null
        var paidAt: String? = null
    }
    class Update(val versionCode: Int, val versionName: String, val releaseNotes: String, val forceUpdate: Boolean, val apk: ByteArray)

    private val random = SecureRandom()
    private val gson = Gson()
    private val codes = mutableSetOf<String>()
    val devices = mutableMapOf<String, Device>()
    val charges = linkedMapOf<String, Charge>()
    private var update: Update? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val base: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    // ── The panel's side ──

    /** A new one-time pairing code, as the panel shows it (8 characters). */
    @Synchronized
    fun issueCode(): String = (1..8).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("").also { codes += it }

    /** Records the payment of a charge and returns the push data the backend sends the device. */
    @Synchronized
    fun pay(reference: String, payer: String): Map<String, String> {
        val charge = charges.getValue(reference)
        charge.payer = payer
        charge.paidAt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date())
        return mapOf(
            "type" to "payment", "amount" to pesos(charge.amount), "reference" to reference,
            "payer_name" to payer, "business_name" to businessName,
        )
    }

    /** Unlinks a device from the web: its secret stops working. */
    @Synchronized
    fun unlink(secret: String) {
        devices.getValue(secret).linked = false
    }

    @Synchronized
    fun publishUpdate(update: Update?) {
        this.update = update
    }

    // ── The app's API ──

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val body = ex.requestBody.readBytes().decodeToString()
        val json = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        val device = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let { devices[it] }?.takeIf { it.linked }
        when {
            path == "api/devices/pair" -> {
                if (!codes.remove(json.get("code")?.asString)) return message(ex, 422, "Código inválido o expirado.")
                val secret = (1..32).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
                devices[secret] = Device(json.get("device_name").asString, json.get("fcm_token").asString)
                send(ex, 200, mapOf("business_name" to businessName, "device_secret" to secret))
            }
            path == "api/app/update" -> update?.let {
                send(ex, 200, mapOf("versionCode" to it.versionCode, "versionName" to it.versionName,
                    "apkUrl" to base + "app.apk", "releaseNotes" to it.releaseNotes, "forceUpdate" to it.forceUpdate))
            } ?: message(ex, 404, "Sin actualizaciones.")
            path == "app.apk" && update != null -> send(ex, 200, update!!.apk, "application/vnd.android.package-archive")
            path == "logo.png" -> send(ex, 200, png(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply {
                for (x in 0 until 64) for (y in 0 until 64) setRGB(x, y, 0xB45309)
            }), "image/png")
            path.startsWith("payment/receipt-status/") -> {
                val charge = charges[path.substringAfterLast('/')] ?: return message(ex, 404, "Cobro no encontrado.")
                send(ex, 200, mapOf("receipt_url" to charge.paidAt?.let { base + "receipts/${charge.reference}.pdf" }))
            }
            path.startsWith("receipts/") -> {
                val charge = charges[path.removePrefix("receipts/").removeSuffix(".pdf")]?.takeIf { it.paidAt != null }
                    ?: return message(ex, 404, "Comprobante no encontrado.")
                send(ex, 200, receipt(charge), "application/pdf")
            }
            path !in AUTHENTICATED -> message(ex, 404, "No encontrado.")
            device == null -> message(ex, 401, "No autorizado.")
            path == "api/devices/token" -> {
                device.fcmToken = json.get("fcm_token").asString
                send(ex, 200, emptyMap<String, String>())
            }
            path == "api/devices/unpair" -> {
                device.linked = false
                send(ex, 200, emptyMap<String, String>())
            }
            path == "api/app/charge" -> {
                val amount = json.get("amount").asLong
                if (amount < min || amount > max) return message(ex, 422, "El monto debe estar entre \$${pesos(min)} y \$${pesos(max)}.")
                val charge = Charge("PR-%06d".format(random.nextInt(1_000_000)), amount, json.get("concept")?.takeIf { !it.isJsonNull }?.asString)
                charges[charge.reference] = charge
                val emv = tlv("00", "01") + tlv("54", amount.toString()) + tlv("58", "CO") +
                    tlv("59", businessName.take(25)) + tlv("62", tlv("05", charge.reference))
                send(ex, 200, mapOf("reference" to charge.reference, "amount" to pesos(amount), "qr_emv" to emv,
                    "qr_base64" to Base64.getEncoder().encodeToString(qrPng(emv)), "pay_url" to base + "pay/${charge.reference}"))
            }
            path == "api/devices/recent" -> send(ex, 200, mapOf(
                "business_name" to businessName,
                "business_logo" to base + "logo.png",
                "payments" to charges.values.filter { it.paidAt != null }.reversed().map {
                    mapOf("amount" to pesos(it.amount), "payer_name" to it.payer, "reference" to it.reference, "at" to it.paidAt)
                },
                "charge_limits" to mapOf("min" to min, "max" to max, "product_max" to max, "needs_verification" to false),
            ))
        }
    }

    private fun message(ex: HttpExchange, code: Int, text: String) = send(ex, code, mapOf("message" to text))

    private fun send(ex: HttpExchange, code: Int, value: Any) =
        send(ex, code, gson.toJson(value).toByteArray(), "application/json")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun pesos(amount: Long) = "%,d".format(Locale("es", "CO"), amount)

    private fun tlv(id: String, value: String) = id + "%02d".format(value.length) + value

    private fun qrPng(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        return png(BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until width) for (y in 0 until height) setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        })
    }

    private fun png(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    /** A one-page PDF receipt of a paid charge. */
    private fun receipt(charge: Charge): ByteArray {
        val line = "Comprobante de pago - $businessName - Ref. ${charge.reference} - \$${pesos(charge.amount)} - ${charge.payer} - ${charge.paidAt}"
        val stream = "BT /F1 11 Tf 40 800 Td (${line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        )
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return pdf.toString().toByteArray(Charsets.ISO_8859_1)
    }

    companion object {
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val AUTHENTICATED = setOf("api/devices/token", "api/devices/unpair", "api/app/charge", "api/devices/recent")
    }
}
