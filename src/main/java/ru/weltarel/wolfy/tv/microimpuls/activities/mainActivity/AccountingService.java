/*
 * Periodically sends statistics for one channel and session, restarting the schedule on every
 * start command. onStartCommand cancels the running collector and tries to stop the previous start
 * id. When the intent carries both channelId and channelSession, it schedules a StatisticsTask
 * that fires at once and then every STATISTIC_SEND_PERIOD_MINUTES minutes. Each run hands a
 * StatisticsRequest to the shared app executor with this service as its listener, so reports come
 * back through onStatisticsReport. onDestroy cancels the collector and shuts the scheduler down.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.StatisticsRequest;

public class AccountingService extends Service implements StatisticsRequest.StatisticsListener {
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> collectorFuture;
    /**
     * -100 means no start command has been seen yet; afterwards the field holds the previous
     * call's startId.
     */
    private int lastStartId = -100;

    @Override
    public void onStatisticsReport(String s) {
        SentryLogger.debugCapture("AccountingService Statistic collector report: "+s);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not used
        return null;
    }

    @Override
    public void onDestroy() {
        if (collectorFuture != null) collectorFuture.cancel(true);
        if (executor != null) executor.shutdown();
        SentryLogger.debugCapture("AccountingService Destroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SentryLogger.debugCapture("AccountingService start");
        // cancel(true) also interrupts a run that is in progress, so at most one collector is
        // scheduled at a time.
        if (collectorFuture != null) collectorFuture.cancel(true);

        if (lastStartId != -100){
            // stopSelfResult stops the service only when the given id is the most recent start.
            // The current startId is newer, so the service keeps running here.
            if (stopSelfResult(lastStartId)){
                SentryLogger.debugCapture("AccountingService service stopped");
            }
        }
        lastStartId = startId;

        if (intent != null){
            final int channelId = intent.getIntExtra("channelId", -1);
            int channelSession = intent.getIntExtra("channelSession", -1);

            // getIntExtra returns the -1 default when an extra is absent, so a missing channelId
            // or channelSession ends this start instead of scheduling.
            if (channelId != -1 && channelSession != -1){
                // One executor serves every start; the previous collector is cancelled above.
                if (executor == null) executor = Executors.newSingleThreadScheduledExecutor();

                StatisticsTask statisticsTask = new StatisticsTask(channelId, channelSession);
                collectorFuture = executor.scheduleAtFixedRate(statisticsTask, 0,
                        AppVariables.STATISTIC_SEND_PERIOD_MINUTES, TimeUnit.MINUTES);
            } else {
                this.stopSelf(startId);
            }
        } else {
            this.stopSelf(startId);
        }

        // With START_STICKY the system may recreate the service after killing it and pass a null
        // intent, which the null branch above stops.
        return START_STICKY;
    }

    private class StatisticsTask implements Runnable {
        private final int channelId;
        private final int channelSession;

        StatisticsTask(int channelId, int channelSession) {
            this.channelId = channelId;
            this.channelSession = channelSession;
        }

        @Override
        public void run() {
            Context context = getApplicationContext();
            String url = AppVariables.getStatisticCollectorUrl();
            StatisticsRequest request = new StatisticsRequest(context, channelId, channelSession);
            request.setListener(AccountingService.this);
            try {
                // executeOnExecutor only queues the request and returns, so the log line below
                // marks submission, not delivery. The catch covers errors thrown while submitting.
                request.executeOnExecutor(AppVariables.getAppExecutor(), url);
            } catch (Exception e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.ERROR);
            }
            SentryLogger.debugCapture("AccountingService Statistics transmitted: "+String.valueOf(channelId));
        }
    }
}
