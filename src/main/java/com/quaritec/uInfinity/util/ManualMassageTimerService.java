/*
 * A started service that waits one minute and then sends the area-massage Bluetooth commands;
 * binding returns no interface. onCreate starts a CountDownTimer. When the timer finishes, the
 * service writes the command list from the Luxe or standard selection screen on a worker thread
 * and broadcasts ACTION_TIMER_FINISH_UI_UPDATE. It stops itself after all commands are written,
 * after a write error, or at once when no Bluetooth service is available. A static flag lets other
 * code ask whether an instance is live.
 */
package com.quaritec.uInfinity.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.quaritec.uInfinity.ManualMassageSelectionActivity;
import com.quaritec.uInfinity.ManualMassageSelectionActivityLuxe;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_MODE;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityService;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityServiceHelper;

public class ManualMassageTimerService extends Service {

    private static final int SPOT_MASSAGE_TIME_OUT = 60*1000;

    public static final String ACTION_TIMER_FINISH_UI_UPDATE = "com.quaritec.uInfinity.util.ACTION_TIMER_FINISH_UI_UPDATE";

    private CountDownTimer mCountDownTimer;

    private static boolean sIsServiceRunning;

    private Context mContext;

    /**
     * The flag is set in the constructor, so it is true as soon as the system creates the
     * instance, before onCreate. It is cleared only in onDestroy. Because it is static, it
     * reflects the most recent instance created or destroyed.
     */
    public ManualMassageTimerService(){
        sIsServiceRunning = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.e("timer service onCreate");
        mContext = getApplicationContext();
        setUpAndStartTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        AppLog.e("timer service onDestroy");
        mContext = null;
        sIsServiceRunning = false;
    }

    public static boolean isServiceRunning(){
        return sIsServiceRunning;
    }

    private void setUpAndStartTimer() {
        // Counts down 60,000 ms and ticks every 6,000 ms, a tenth of the timeout. The ticks only
        // log; onFinish does the actual work.
        mCountDownTimer = new CountDownTimer(SPOT_MASSAGE_TIME_OUT,SPOT_MASSAGE_TIME_OUT/10) {
            public void onTick(long millisUntilFinished) {

                AppLog.e("tick...");

            }

            public void onFinish() {
                broadcastFinishMessage();
            }
        };
        mCountDownTimer.start();
    }

    private void broadcastFinishMessage() {
        final uInfinityService btService = uInfinityServiceHelper.getService(getApplicationContext(), null);
        if(btService != null){

            // The command list depends on the chair type reported by uInfinityProgramConstants and
            // is taken from the static getter of either the Luxe screen or the standard screen.
            final UINFINITY_OPERATION_COMMAND[] cmdArray = uInfinityProgramConstants.getIsLuxeChair()
                    ? ManualMassageSelectionActivityLuxe.getAreaMassageBtCmd() : ManualMassageSelectionActivity.getAreaMassageBtCmd();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (UINFINITY_OPERATION_COMMAND cmd: cmdArray){
                            AppLog.e("writeBtCommand: "+ cmd + " at timer service");
                            btService.writeOpCmd(cmd, cmd.isRepetitive()? UINFINITY_OPERATION_MODE.REPEAT : UINFINITY_OPERATION_MODE.ONESHOT);
                            // A 280 ms pause follows each write, so n commands take about n × 280
                            // ms before stopSelf runs.
                            Thread.sleep(280L);
                        }
                        // Reached only after every command has been written. An exception while
                        // writing stops the service in the catch block.
                        stopSelf();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        stopSelf();
                    }
                }
            }).start();
        }
        // This broadcast goes out on the calling thread right away, while the command thread may
        // still be running, so receivers can get it before any command has been written.
        Intent intent = new Intent(ACTION_TIMER_FINISH_UI_UPDATE);
        mContext.sendBroadcast(intent);
        // Without a Bluetooth service no worker thread was started, so nothing else would stop the
        // service.
        if(btService == null){
            stopSelf();
        }
    }
}
