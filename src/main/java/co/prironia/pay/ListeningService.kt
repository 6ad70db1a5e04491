package co.prironia.pay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/** Foreground service that keeps the app listening for payment pushes while the device is paired. */
class ListeningService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, LISTENING_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Escuchando pagos")
            .setContentText("Cada pago recibido se anunciará en voz alta.")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }

    companion object {
        private const val LISTENING_CHANNEL = "prironia_listening"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            // The payments channel is created here, before any payment push is posted on it.
            val nm = context.getSystemService(NotificationManager::class.java)!!
            nm.createNotificationChannel(
                NotificationChannel("prironia_payments", "Pagos recibidos", NotificationManager.IMPORTANCE_HIGH)
                    .apply { enableVibration(true) }
            )
            nm.createNotificationChannel(
                NotificationChannel(LISTENING_CHANNEL, "Escuchando pagos", NotificationManager.IMPORTANCE_LOW)
            )
            ContextCompat.startForegroundService(context, Intent(context, ListeningService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ListeningService::class.java))
        }
    }
}
