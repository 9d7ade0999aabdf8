package com.pelsaro.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsaro.game.Application;
import com.selnevex.macau.sea.R;

import org.cocos2dx.javascript.AppActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Application.setDeviceToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){

        Log.w("macau","received notification");
        // getNotification() is null for data-only messages; sendNotification returns early for
        // those, so they show nothing.
        sendNotification(remoteMessage.getNotification());
    }

    private void sendNotification(RemoteMessage.Notification notify)
    {
        // 데이터 전용 메시지에는 notification이 없다.
        if (notify == null) {
            return;
        }

        // PendingIntent : push notification을 클릭했을 때 앱을 실행하기 위해 필요하다.
        // requiredCode : 각각의 인텐트를 구분할 코드
        // flag
        //      FLAG_ONE_SHOT : 1회용임, 한번 사용하면 다시 사용하지 못함
        Intent intent = new Intent(this, AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 이미 실행 중인 main activity 위의 activity들을 없애고 그것을 띄움
        // With request code 0 and FLAG_ONE_SHOT, every push reuses this slot, and a tapped
        // PendingIntent cannot be sent again.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0/* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        // The title wins: the body is shown only when there is no title. If both are null, the
        // notification has no title text.
        String messageBody = null;
        if (notify.getTitle() != null) {
            messageBody = notify.getTitle();
        }
        else if (notify.getBody() != null) {
            messageBody = notify.getBody();
        }

        // RingtoneManager.TYPE_NOTIFICATION : 기본 알림음
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher) // push notification에 표시할 아이콘의 id
                .setContentTitle(messageBody)
                .setAutoCancel(true) // 터치했을 때 notification 삭제 여부
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent);

        // getSystemService() : 시스템 서비스를 반환한다.
        // NotificationManger : push notification을 관리한다.
        // notify(ID, Notification) : ID는 해당 notification을 위한 고유 id임
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 0 makes each new push replace the one already shown instead of stacking.
        notificationManager.notify(0/* ID of notification */, notificationBuilder.build());
    }
}
