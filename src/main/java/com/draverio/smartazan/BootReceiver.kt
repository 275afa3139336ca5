/*
 * On a received broadcast, runs scheduling and startup calls in order on a background coroutine.
 */
package com.draverio.smartazan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BootReceiver: BroadcastReceiver(){
  override fun onReceive(ctx: Context, intent: Intent){
    val pr = goAsync()
    CoroutineScope(SupervisorJob()+Dispatchers.IO).launch{
      // the broadcast stays alive until every step below has run
      try{
        // Unlike the later steps, a throw here skips all of them, though finish still runs.
        Scheduler.scheduleNext(ctx)
        runCatching{ Quiet.updateFences(ctx,null,force=true) }
        runCatching{ Quiet.evaluate(ctx) }
        runCatching{ Fasting.schedule(ctx) }
        // Only this call is switched to the main thread; the rest run on the IO dispatcher.
        runCatching{ withContext(Dispatchers.Main){ Floating.start(ctx) } }
      }finally{pr.finish()}
    }
  }
}
