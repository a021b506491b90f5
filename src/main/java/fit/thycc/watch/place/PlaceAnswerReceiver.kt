/*
 * Receives an answer button's broadcast and posts the answer on a worker thread; goAsync keeps the
 * broadcast alive until the call ends.
 */
package fit.thycc.watch.place

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PlaceAnswerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing check id reads as 0, which answer ignores.
        val checkId = intent.getIntExtra(PlaceAlerts.EXTRA_CHECK_ID, 0)
        val answer = intent.getStringExtra(PlaceAlerts.EXTRA_ANSWER) ?: return
        val pending = goAsync()
        Thread {
            try {
                PlaceAlerts.answer(context.applicationContext, checkId, answer)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
